/*
 * Drives the main menu: it builds the title, menu buttons and help panel, attaches them to the GUI
 * root while enabled, and starts menu music and ambient sound. Each button reaches a handler by
 * reflection; single player and hosting open the world list child with a callback that receives
 * the chosen WorldManager and starts the game or hosting. When a start fails, the error is shown
 * and the world is closed, while success disables the menu. The update loop hands focus back to
 * the main window once a tracked child has disabled itself.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import zenratia.client.net.ConnectToHostState;
import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the main game menu while in the main menu.
 *
 */
public class MainMenuState extends CompositeAppState {
 
    static Logger log = LoggerFactory.getLogger(MainMenuState.class);   

    /**
     * Keys used to register sound assets with SoundState in initialize and to play or query them
     * by name later.
     */
    public static final String SOUND_MENU_MUSIC = "Main Menu Music";
    public static final String SOUND_MENU_AMBIENT = "Main Menu Ambient";
    public static final String SOUND_PAPER_CLICK = "Paper Click";
    public static final String SOUND_CLICK = "Short Click";
    public static final String SOUND_LOADING_MUSIC = "Loading Music";
    
    private ConfigurationState config;
    private Container mainWindow;
    private Container help;
    /**
     * Child screen that currently holds focus; update clears it and refocuses the main window once
     * the child is disabled.
     */
    private BaseAppState activeChild = null;
    
    /**
     * Read from configuration under "lastGame"; when null the continue button is never added.
     */
    private GameInfo lastGame = null;
    
    /**
     * Makes the test-build warning appear only on the first enable, not each time the menu
     * returns.
     */
    private boolean firstTime = true;
    
    public MainMenuState() {
        // Create all of our children
        addChild(new WorldListState(), false);
        addChild(new CreateWorldState(), false);
        addChild(new HostSetupState(), false);
        addChild(new ConnectToHostState(), false);
    }
    
    public void messagePopup( String title, String message ) {
        log.info("Popup GUI size:" + getState(PopupState.class).getGuiSize());
        getState(OptionPanelState.class).show(title, message);
    }
    
    protected void singlePlayer() {
    
        log.info("singlePlayer()");
        
        WorldListState state = getChild(WorldListState.class);
        this.activeChild = state;  
        
        // The menu stays enabled here; the callback runs startSinglePlayer with the world the
        // player picks.
        state.selectWorld("Single Player", world->startSinglePlayer(world));
    }
    
    protected void joinMultiplayer() {
        log.info("joinMultiplayer()");

        ConnectToHostState state = getChild(ConnectToHostState.class);
        state.setEnabled(true);
        
        // The menu hides itself while the connect screen is up, so activeChild is not needed for
        // this path.
        setEnabled(false);
    }       
    
    protected void hostMultiplayer() {
        log.info("hostMultiplayer()");
    
        WorldListState state = getChild(WorldListState.class);
        this.activeChild = state;  
    
        state.selectWorld("Select Host World", world->setupHosting(world));
    }           
    
    
    /**
     * A RuntimeException from the network start leaves the menu enabled, shows an error dialog,
     * and closes the world.
     */
    protected void startSinglePlayer( WorldManager world ) {
        log.info("startSinglePlayer(" + world + ")");
        
        try {
            NetworkState hostState = getState(NetworkState.class);
            hostState.startSinglePlayer(world, null);
    
            setEnabled(false);
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            
            GuiState guiState = getState(GuiState.class);
            guiState.showError("Error Starting Single Player", e.getMessage());
            
            // The world is closed on a new thread so this handler returns without waiting for the
            // close.
            new Thread(()->world.close()).start();
        }               
    }    
    
    protected void continueSinglePlayer() {    
        log.info("continueSinglePlayer():" + lastGame);
        
        // Guards against a null lastGame, which would otherwise throw at lastGame.worldDir below.
        if( lastGame == null ) {
            return; // disabled button
        }
        
        WorldListState state = getState(WorldListState.class);
        
        state.loadWorld(lastGame.worldDir, world->startSinglePlayer(world));
    }
    
    /**
     * Same failure handling as startSinglePlayer, but success hands the world to HostSetupState
     * instead of the network start.
     */
    protected void setupHosting( WorldManager world ) {
        log.info("setupHosting(" + world + ")");
        
        try {
            HostSetupState state = getState(HostSetupState.class);
            state.setupHosting(world);
            setEnabled(false);
        } catch( RuntimeException e ) {
            log.error("Error initializing hosting", e);            
            
            GuiState guiState = getState(GuiState.class);
            guiState.showError("Error Initializing Hosting", e.getMessage());
            
            new Thread(()->world.close()).start();
        }        
    }
    
    protected void settings() {
        log.info("settings()");

        GameSettingsState state = getState(GameSettingsState.class);
        state.setEnabled(true);
    }
    
    @Override
    protected void initialize( Application app ) {
             
        // Requesting ConfigurationState and SoundState with true makes initialization fail if they
        // are not attached.
        config = getState(ConfigurationState.class, true);
        lastGame = config.getGameInfo("lastGame");
    
        SoundState sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_MENU_MUSIC, "Music/zenratia-theme-celtic.ogg");
        sounds.registerSound(SOUND_MENU_AMBIENT, "Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg");
        sounds.registerSound(SOUND_PAPER_CLICK, "Sounds/Effects/paper-small.wav");
        sounds.registerSound(SOUND_CLICK, "Sounds/Effects/ShortClick.wav");
        sounds.registerSound(SOUND_LOADING_MUSIC, "Music/loading-music2.ogg");
    
        mainWindow = new Container(new ElementId("window"));

        Label title = mainWindow.addChild(new Label(""));
        title.setIcon(new IconComponent("Interface/zenratia-title-smaller.png"));
        Vector3f pref = title.getPreferredSize();
        
        // Force the preferred size so that the layout manager doesn't accidentally 
        // alter it due to the label text
        title.setPreferredSize(pref);
        
        Container menu = mainWindow.addChild(new Container());

        if( lastGame != null ) {        
            // CallMethodAction with an explicit label; the four buttons below get their captions
            // from the method names.
            menu.addChild(new ActionButton( new CallMethodAction( "Continue Last World...", this, "continueSinglePlayer") ));
        }

        menu.addChild(new ActionButton( new CallMethodAction( this, "singlePlayer") )); 
        menu.addChild(new ActionButton( new CallMethodAction( this, "joinMultiplayer") ));
        menu.addChild(new ActionButton( new CallMethodAction( this, "hostMultiplayer") ));
        menu.addChild(new ActionButton( new CallMethodAction( this, "settings") ));
    
        // Calls stop on the Application itself, which ends the game.
        ActionButton exit = mainWindow.addChild(new ActionButton( new CallMethodAction( "Exit Game", app, "stop") ));
        exit.setInsets(new Insets3f(10, 10, 10, 10));

        ElementId helpId = new ElementId("help"); 
        // The help panel's elements use child ids of "help", so styles can target them apart from
        // the main window.
        help = new Container(new BorderLayout(), helpId.child("window"));         
        help.addChild(new Label( "To start a new game:\n"
                                + "1) Select 'Single Player...'\n"
                                + "2) Click 'Create New World'\n"
                                + "3) Enter a name and a numeric seed.\n"
                                + "4) Optionally click 'Preview'\n"
                                + "5) Click 'Generate'\n"
                                + "6) Click 'Create Character'\n"
                                + "7) Fill in the info and click 'Create'\n"
                                + "8) Select the character and press 'Play'",
                                helpId.child("label") ));
     
    }

    @Override
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void onEnable() {
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(mainWindow);
        GuiGlobals.getInstance().requestFocus(mainWindow);
    
        gui.attachChild(help);
        resetPosition();
        
        if( firstTime ) {
            firstTime = false;
            // Enqueuing shows the popup on a later update pass rather than inside onEnable.
            getApplication().enqueue(()->{
                messagePopup("Warning: Engine Test Build", 
                             "WARNING: This is a test build and not a fully functional game.\n\n" 
                           + "While the world data format is 99% stable, there are not yet any\n"
                           + "guarantees that the things you build will be compatible with the\n"
                           + "next version of the engine.\n\n"
                           + "Also, the world fractal will definitely change in a future version\n"
                           + "and make current terrain no longer 'fit' even if the data format\n"
                           + "doesn't change.\n\n"
                           + "Build cool things but remember that they may be locked to this engine version.");
            });
        }
        
        SoundState sounds = getState(SoundState.class);
        // Checking isPlaying first keeps a re-enabled menu from restarting music or ambient sound
        // already playing; both fade in with the argument 2.
        if( !sounds.isPlaying(SOUND_MENU_MUSIC) ) {
            sounds.playMusic(SOUND_MENU_MUSIC, 2);
        }
        if( !sounds.isPlaying(SOUND_MENU_AMBIENT) ) {
            sounds.playAmbient(SOUND_MENU_AMBIENT, 2).setLooping(true);
        }
    }

    @Override
    public void update( float tpf ) {
        // See if we've given up focus so that we can release what
        // we had focused.  Right now GuiGlobals doesn't do it
        // for us and we don't have a callback for it either. Eventually
        // a sweep... but this is very GUI specific.
        if( activeChild != null && !activeChild.isEnabled() ) {
            // Focus must be requested explicitly here, as the comment above notes; clearing
            // activeChild keeps it from firing again each frame.
            GuiGlobals.getInstance().requestFocus(mainWindow);
            this.activeChild = null;
        }
    }
    
    @Override
    protected void onDisable() {
        // Detaching leaves both containers built, so onEnable can reattach them without
        // rebuilding.
        mainWindow.removeFromParent();
        help.removeFromParent();
    }
    
    protected void resetPosition() {
    
        // Main menu on the left, help panel in the top right corner
        Vector2f screen = getState(GuiState.class, true).getGuiSize();        
        // Height is multiplied by the window's x scale to get its on-screen size, assuming uniform
        // scale.
        Vector3f pref = mainWindow.getPreferredSize().clone().mult(mainWindow.getLocalScale().x);
        // Lemur containers hang down from their translation, so the window's center lands at 60%
        // of screen height; e.g. screen 1280x720 and height 400 give y = 432 + 200 = 632, with the
        // center at 432.
        float y = screen.y * 0.6f + pref.y * 0.5f;  
        mainWindow.setLocalTranslation(100, y, 0);

        pref = help.getPreferredSize();
        // Places the help panel 10 pixels from the top and right edges; e.g. width 300 on a
        // 1280x720 screen gives x = 970 and y = 710.
        help.setLocalTranslation(screen.x - pref.x - 10, screen.y - 10, 0);
    }     

}
