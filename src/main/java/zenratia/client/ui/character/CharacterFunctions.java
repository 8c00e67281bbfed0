/*
 * Declares the Lemur input functions for the character screen under one shared group, and installs
 * default keyboard and joystick bindings for pan, crane and zoom. Choose, undo and redo are
 * declared here but get no default bindings.
 */
package zenratia.client.ui.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterFunctions {

    static Logger log = LoggerFactory.getLogger(CharacterFunctions.class);


    /**
     * Every function id below uses this group, so activating or deactivating the group in the
     * InputMapper switches all of them on or off together.
     */
    public static final String GROUP_CHARACTER = "Character";

    public static final FunctionId F_PAN = new FunctionId(GROUP_CHARACTER, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP_CHARACTER, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_CHARACTER, "Zoom");

    public static final FunctionId F_CHOOSE = new FunctionId(GROUP_CHARACTER, "Choose Type");

    public static final FunctionId F_UNDO = new FunctionId(GROUP_CHARACTER, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_CHARACTER, "Redo");


    /**
     * Each function gets its defaults only when it has no mappings yet, so bindings that already
     * exist are left unchanged.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {

        // Setup some default mappings
        if( !inputMapper.hasMappings(F_CRANE) ) {
            // InputState.Negative inverts the input's sign, so S drives crane at -1 while W drives
            // it at +1.
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }
        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
            inputMapper.map(F_PAN, KeyInput.KEY_D);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);
        }
        // Zoom has keyboard bindings only: Q gives +1 and Z gives -1.
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);
        }
    }
}
