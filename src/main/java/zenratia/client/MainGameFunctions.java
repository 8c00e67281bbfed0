/*
 * Registers the game's default input bindings with a Lemur InputMapper, one function ID per
 * in-game action, each paired with its default keys or gamepad buttons. Most functions share the
 * "In Game" group, while the frame-stats and time-debug toggles are created without a group. Each
 * binding is added only when its function has no mappings yet, so existing mappings are kept
 * rather than duplicated. Call initializeDefaultMappings once the mapper exists and before these
 * functions are expected to fire.
 */
package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

public class MainGameFunctions
{
    /**
     * Group name shared by most of the function IDs below, so they can be enabled or disabled
     * together as one input group.
     */
    public static final String IN_GAME = "In Game";

    public static final FunctionId F_IN_GAME_MENU = new FunctionId(IN_GAME,"Game Menu");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(IN_GAME,"In-Game Help");    
    public static final FunctionId F_PLAYER_MENU = new FunctionId(IN_GAME,"Player Menu");
    public static final FunctionId F_CHAT_CONSOLE = new FunctionId(IN_GAME,"Chat");    
    public static final FunctionId F_INVENTORY = new FunctionId(IN_GAME,"Player Inventory");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(IN_GAME,"Player Equipment");
    public static final FunctionId F_THIRD_PERSON = new FunctionId(IN_GAME,"Third Person");
    /**
     * These two IDs use the single-argument constructor, so they are not part of the IN_GAME group
     * and stay outside whatever toggles that group.
     */
    public static final FunctionId F_JME_STATS = new FunctionId("JME Frame Stats");
    public static final FunctionId F_TIME_DEBUG = new FunctionId("Time Debug");    
    
    public static void initializeDefaultMappings( InputMapper inputMapper )
    {
        // Setup the default functions 
        if( !inputMapper.hasMappings(F_IN_GAME_MENU) ) {
            // The help key is mapped inside the game-menu check, so if the menu already has
            // mappings then F1 is not added for help either.
            inputMapper.map(F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
            inputMapper.map(F_IN_GAME_MENU, Button.JOYSTICK_SELECT);
            inputMapper.map(F_IN_GAME_MENU, Button.JOYSTICK_BUTTON8);
            inputMapper.map(F_IN_GAME_HELP, KeyInput.KEY_F1);
        }
            
        if( !inputMapper.hasMappings(F_PLAYER_MENU) ) {            
            inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
            
            // Button 14 has no predefined Lemur constant, so a Button is built here from its raw
            // joystick id.
            Button button = new Button("joystick_14", "Button 14");
            inputMapper.map(F_PLAYER_MENU, button);
        }

        if( !inputMapper.hasMappings(F_PLAYER_EQUIPMENT) ) {            
            inputMapper.map(F_PLAYER_EQUIPMENT, KeyInput.KEY_E);
        }
        
        if( !inputMapper.hasMappings(F_INVENTORY) ) {
            inputMapper.map(F_INVENTORY, KeyInput.KEY_I);
        }
    
        if( !inputMapper.hasMappings(F_CHAT_CONSOLE) ) {
            // Both the main Enter key and the keypad Enter open chat.
            inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_RETURN);
            inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_NUMPADENTER);
        }

        if( !inputMapper.hasMappings(F_THIRD_PERSON) ) {
            inputMapper.map(F_THIRD_PERSON, KeyInput.KEY_F5);
        }
    
        if( !inputMapper.hasMappings(F_JME_STATS) ) {
            inputMapper.map(F_JME_STATS, KeyInput.KEY_F10);
        }
        
        if( !inputMapper.hasMappings(F_TIME_DEBUG) ) {
            inputMapper.map(F_TIME_DEBUG, KeyInput.KEY_T);
        }
    
    }
    
}
