/*
 * Starts the client as a jME SimpleApplication. main reads startup settings for the thread pool
 * sizes, joysticks and audio, fills in AppSettings and starts the app. The constructor attaches a
 * fixed list of app states, three of which are JobStates sized from the static pool fields, so
 * main must set those fields before constructing Main. initialize substitutes a no-op audio
 * renderer when audio was turned off. simpleInitApp removes SimpleApplication's default exit and
 * stats key mappings, writes system info to disk, sets up Lemur with the game's input mappings and
 * styles, and restyles the debug HUD.
 */
package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.io.File;

import zenratia.SystemInfo;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends SimpleApplication{

    static Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Used by the constructor; they hold these defaults until main overwrites them from the
     * startup settings.
     */
    private static int regularPoolSize = 4;
    private static int priorityPoolSize = 4;
    private static int backgroundPoolSize = 2;

    public static void main(String ... args) throws Exception {

        // Initialize logging
        LogAdapter.initialize();

        ZenratiaConfig config = ZenratiaConfig.getInstance();

        // Load our persistent thread pool size prefs
        regularPoolSize = config.getStartupSettingInt("PoolSize.Regular", 4);
        priorityPoolSize = config.getStartupSettingInt("PoolSize.Priority", 4);
        backgroundPoolSize = config.getStartupSettingInt("PoolSize.Background", 2);        

        // Main is constructed only after the pool sizes are loaded, because its constructor reads
        // them when creating the JobStates.
        Main main = new Main();

        // Width, height, vsync and gamma are set before load("Zenratia"), so any stored
        // preferences override them, while the title, joystick and audio choices set after the
        // load always win.
        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);
        settings.setVSync(true);
        settings.setGammaCorrection(false);
        settings.load("Zenratia");
        settings.setTitle("Zenratia");
        boolean enableJoysticks = config.getStartupSetting("joysticks.enabled", true);
        settings.setUseJoysticks(enableJoysticks);
        log.info("joysticks enabled:" + enableJoysticks);
        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE);
        // A null audio renderer setting makes jME create no audio renderer; initialize below then
        // installs NullAudioRenderer in its place.
        if( disableAudio ) {
            settings.setAudioRenderer(null);
        }
        log.info("audio renderer:" + settings.getAudioRenderer());
        main.setSettings(settings);
        // start launches the application, and simpleInitApp then runs on the render thread.
        main.start();
     }


    public Main() {
        // States are attached in the order listed. The ScreenshotAppState shot index starts from
        // the current time in milliseconds, so numbering differs between runs.
        super(new StatsAppState(), 
                new DebugKeysAppState(),
                new BasicProfilerState(false),
                new ConfigurationState(),
                new GuiState(),
                new PerspectiveGuiState(),
                new PostProcessingState(),
                new OptionPanelState(),
                new DebugHudState(),
                new MemoryDebugState(),                     
                new CommandConsoleState(),
                new MessageState(),
                new NetworkState(),
                new MainMenuState(),
                new GameSettingsState(),
                new SoundState(),
                new JobState("regularWorkers", regularPoolSize, Thread.MIN_PRIORITY),
                new JobState("priorityWorkers", priorityPoolSize, Thread.MIN_PRIORITY),
                new JobState("backgroundWorkers", backgroundPoolSize, Thread.MIN_PRIORITY),
                new ProgressState(),
                new com.simsilica.mworld.view.ProgressState(),
                new ScreenshotAppState("", System.currentTimeMillis()) );
    }

    @Override
    public void initialize() {
        // super.initialize creates the audio renderer from the settings, so audioRenderer can be
        // checked for null only after it returns.
        super.initialize();

        // Fall back to a null audio renderer when audio is disabled
        if( audioRenderer == null ) {
            initNullAudio();
        }
    }

    protected void initNullAudio() {
        log.info("Need to initialize a null audio renderer...");

        audioRenderer = new NullAudioRenderer();
    }

    public void simpleInitApp() {

        // Remove the default exit mapping if it is present
        if( inputManager.hasMapping("SIMPLEAPP_Exit") ) {
            // SimpleApplication maps Escape to quitting under this name; deleting it means Escape
            // no longer closes the game.
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }

        // Write out the system info to disk
        SystemInfo.initialize(getContext()).write(new File("system-info.txt"));
 
        // The game keeps updating while the window is out of focus.
        setPauseOnLostFocus(false);

        // Disable the fps and stats displays
        setDisplayFps(false);
        setDisplayStatView(false);
        // SimpleApplication adds the hide-stats mapping only when StatsAppState is attached, so
        // the same test guards the deletion; the stats toggle is then re-bound through Lemur
        // below.
        if( stateManager.getState(StatsAppState.class) != null ) {
            inputManager.deleteMapping( SimpleApplication.INPUT_MAPPING_HIDE_STATS );
        }
         
        // Initialize the Lemur GUI and our custom input
        // functions
        GuiGlobals.initialize(this);
        GuiGlobals globals = GuiGlobals.getInstance();
        // Game input functions are registered with Lemur's InputMapper, which exists only after
        // GuiGlobals.initialize.
        MainGameFunctions.initializeDefaultMappings(globals.getInputMapper());
        // The delegate calls toggleStats on StatsAppState by method name when F_JME_STATS fires.
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS, 
                                             stateManager.getState(StatsAppState.class), 
                                             "toggleStats");

        // Load the default groovy styles for the project
        BaseStyles.loadStyleResources( "/Interface/zenratia-ui.groovy" );
        // The style resources are loaded first, and then "paper" is made the default for elements
        // that name no style.
        globals.getStyles().setDefaultStyle("paper");

        // Styles for the DebugHud
        Styles styles = globals.getStyles();
        Attributes attrs = styles.getSelector(DebugHudState.CONTAINER_ID, "paper");
        // A null background leaves the debug HUD container without a background, so only its name
        // and value labels get the translucent backing set below.
        attrs.set("background", null);

        attrs = styles.getSelector(DebugHudState.NAME_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        // Half-transparent black behind white 12-point text keeps HUD names readable over the
        // scene, with names right-aligned against their values.
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);
        attrs.set("insets", new Insets3f(0, 0, 0, 0));

        attrs = styles.getSelector(DebugHudState.VALUE_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.5f)));
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
     }
 
    public void simpleUpdate(float tpf) {
    }

    /**
     * Logs joystick axis and button events through the class logger and ignores mouse, key and
     * touch input.
     */
    public class TestJoystickEventListener implements RawInputListener {

        @Override
        public void beginInput() {  }
     
        @Override
        public void endInput() {  }

        @Override
        public void onJoyAxisEvent(JoyAxisEvent evt) {
            log.info("onJoyAxisEvent(" + evt + ")");
        }
        
        @Override
        public void onJoyButtonEvent(JoyButtonEvent evt) {
            // Button, button index, joystick index and pressed state are logged together so one
            // line shows which control on which joystick fired.
            log.info("onJoyButtonEvent(button:" + evt.getButton() + ", buttonIndex:" + evt.getButtonIndex() + ", joyIndex:" + evt.getJoyIndex() + ", isPressed:" + evt.isPressed() + ")");
        }
        
        @Override
        public void onMouseMotionEvent(MouseMotionEvent evt) {
        }
        
        @Override
        public void onMouseButtonEvent(MouseButtonEvent evt) {
        // not used
        }
        
        @Override
        public void onKeyEvent(KeyInputEvent evt) {
        // not used
        }
        
        @Override
        public void onTouchEvent(TouchEvent evt) {
        // not used
        }
    }
}
