/*
 * Declares the input functions for blueprint mode, all in one group, and supplies default
 * keyboard, mouse and joystick bindings for them. initializeDefaultMappings binds each function
 * only when it has no mappings yet, so existing bindings are left untouched. Analog functions get
 * a positive and a negative key, so holding the negative key yields the opposite value of the
 * positive one.
 */
package zenratia.client.ui.bp;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Functions specific to blueprint development mode.
 *
 */
public class BlueprintFunctions {

    static Logger log = LoggerFactory.getLogger(BlueprintFunctions.class);

    /**
     * Sharing one group name lets InputMapper activate or deactivate all of these functions
     * together.
     */
    public static final String GROUP_BLUEPRINT = "Blueprint";

    public static final FunctionId F_PAN = new FunctionId(GROUP_BLUEPRINT, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP_BLUEPRINT, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_BLUEPRINT, "Zoom");
    public static final FunctionId F_ROTATE_BLOCK = new FunctionId(GROUP_BLUEPRINT, "Rotate Block");

    public static final FunctionId F_CHOOSE = new FunctionId(GROUP_BLUEPRINT, "Choose Type");
    public static final FunctionId F_EXPORT = new FunctionId(GROUP_BLUEPRINT, "Export Blueprint");
    public static final FunctionId F_IMPORT = new FunctionId(GROUP_BLUEPRINT, "Import Blueprint");

    public static final FunctionId F_UNDO = new FunctionId(GROUP_BLUEPRINT, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_BLUEPRINT, "Redo");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // Has mappings stops us from overriding any custom ones that
        // may have been set by the user.  If custom mappings were not loaded
        // then we set the defaults.

        if( !inputMapper.hasMappings(F_CRANE) ) {
            // W gives a positive value and S a negative one; the left stick's Y axis is mapped
            // with its sign inverted.
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }
        if( !inputMapper.hasMappings(F_PAN) ) {
            // D gives a positive value and A a negative one, with the left stick's X axis mapped
            // unchanged.
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
            inputMapper.map(F_PAN, KeyInput.KEY_D);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);
        }
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            // Q gives a positive zoom value and Z a negative one.
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);
        }

        if( !inputMapper.hasMappings(F_ROTATE_BLOCK) ) {
            // The mouse wheel drives this as an axis, so the scroll direction sets the sign.
            inputMapper.map(F_ROTATE_BLOCK, Axis.MOUSE_WHEEL);
        }

        if( !inputMapper.hasMappings(F_CHOOSE) ) {
            inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        }

        if( !inputMapper.hasMappings(F_EXPORT) ) {
            // X alone exports, while the Ctrl+X combinations below import.
            inputMapper.map(F_EXPORT, KeyInput.KEY_X);
        }

        if( !inputMapper.hasMappings(F_IMPORT) ) {
            // Left and right Control are mapped separately so either one works with X.
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_RCONTROL);
        }

        if( !inputMapper.hasMappings(F_UNDO) ) {
            // Ctrl+Z undoes and Ctrl+Y below redoes, each with either Control key.
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_RCONTROL);
        }

        if( !inputMapper.hasMappings(F_REDO) ) {
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_RCONTROL);
        }
    }

}
