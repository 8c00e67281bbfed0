/*
 * Defines the input function ids for the clothing editor, all in one group, and installs default
 * key and joystick bindings for them into a Lemur InputMapper. Each function gets defaults only
 * when it has no mappings yet, so bindings already present for a function are left untouched and
 * the call can be repeated.
 */
package zenratia.client.ui.clothing;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Input mappings for the clothing editor functions.
 */
public class ClothingFunctions {

    static Logger log = LoggerFactory.getLogger(ClothingFunctions.class);

    public static final String GROUP_CLOTHING = "Clothing";

    public static final FunctionId F_PAN = new FunctionId(GROUP_CLOTHING, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP_CLOTHING, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_CLOTHING, "Zoom");

    public static final FunctionId F_CHOOSE = new FunctionId(GROUP_CLOTHING, "Choose Type");

    public static final FunctionId F_EXPORT = new FunctionId(GROUP_CLOTHING, "Export Design");
    public static final FunctionId F_IMPORT = new FunctionId(GROUP_CLOTHING, "Import Design");

    public static final FunctionId F_UNDO = new FunctionId(GROUP_CLOTHING, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_CLOTHING, "Redo");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {

        // Crane and pan are analog. The plain mapping drives the positive direction and the
        // Negative one the opposite, so W gives +1 and S gives -1. For crane the left stick's Y
        // axis is inverted.
        if( !inputMapper.hasMappings(F_CRANE) ) {
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }

        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
            inputMapper.map(F_PAN, KeyInput.KEY_D);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);
        }

        // Zoom uses the same pattern, with Q positive and Z negative.
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);
        }

        if( !inputMapper.hasMappings(F_CHOOSE) ) {
            inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        }

        if( !inputMapper.hasMappings(F_EXPORT) ) {
            inputMapper.map(F_EXPORT, KeyInput.KEY_X);
        }
        // Import shares X with export. The extra control key argument makes the binding Ctrl+X,
        // and the left and right control keys are mapped separately.
        if( !inputMapper.hasMappings(F_IMPORT) ) {
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_RCONTROL);
        }

        // Z alone is already a zoom input, so undo and redo are bound only as control
        // combinations.
        if( !inputMapper.hasMappings(F_UNDO) ) {
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_RCONTROL);
        }
        if( !inputMapper.hasMappings(F_REDO) ) {
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_RCONTROL);
        }
    }
}
