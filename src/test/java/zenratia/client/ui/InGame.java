/*
 * Sets up a headless client logged into a running world and offers helpers for driving it. The
 * constructor creates a world, starts a GameServer on a free loopback port, and builds an app with
 * the GUI, network, job and progress states plus a ConnectionState to that port. It then logs in
 * with a token, creates a character, preloads the world on a job worker and attaches
 * GameSessionState, waiting for each step. Later calls run on the render thread through call, run
 * and waitFor; key and mouse helpers inject events into the InputManager, and GUI helpers search
 * three GUI roots. close stops the app, then the server, then the world.
 */
package zenratia.client.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.input.InputManager;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import zenratia.client.ConfigurationState;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.PostProcessingState;
import zenratia.client.ProgressState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.FabricIndexSetup;
import zenratia.client.net.NetworkState;
import zenratia.client.net.TimeState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;
import zenratia.net.AccountListener;
import zenratia.net.client.AccountClientService;
import zenratia.server.GameServer;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  A headless client in a world: the server stand-in on a free loopback
 *  port, a client logged in with a character and the real game session
 *  states, as the lobby starts them.
 */
public class InGame implements AutoCloseable {

    public final WorldManager world;
    public final GameServer server;
    public final SimpleApplication app;
    /**
     * Filled in by the constructor with the character entity whose CreatedBy creatorId is the
     * logged-in user.
     */
    public EntityId avatar;

    public InGame( File dir ) throws Exception {
        // The world goes into a library in dir, as "Test World" with the Islands fractal and seed
        // 42.
        world = WorldManager.createWorld(new WorldLibrary(dir).createWorldInfo("Test World", "Islands", 42));
        int port;
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        // The server's supplier always yields "token", the same value the client later sends as
        // its token credential.
        server = new GameServer(world, Suppliers.ofInstance("token"), InetAddress.getLoopbackAddress(), port,
                                "test", new Properties());
        server.start();

        ConnectionState connection = new ConnectionState(new StateMachine<>(), "127.0.0.1", port, null);
        app = new SimpleApplication(new ConfigurationState(), new GuiState(), new PerspectiveGuiState(),
                                    new PostProcessingState(), new OptionPanelState(), new DebugHudState(),
                                    new MemoryDebugState(), new CommandConsoleState(), new MessageState(),
                                    new NetworkState(), new GameSettingsState(), new SoundState(),
                                    new JobState("regularWorkers", 2, Thread.MIN_PRIORITY),
                                    new JobState("priorityWorkers", 2, Thread.MIN_PRIORITY),
                                    new JobState("backgroundWorkers", 1, Thread.MIN_PRIORITY),
                                    new ProgressState(), new com.simsilica.mworld.view.ProgressState(),
                                    new TimeState(), connection) {
            @Override
            public void simpleInitApp() {
                audioRenderer = new NullAudioRenderer();
                GuiGlobals.initialize(this);
                MainGameFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());
            }
        };
        // The service is added before app.start, together with the connection it belongs to.
        connection.addService(new FabricIndexSetup(app));
        AppSettings settings = new AppSettings(true);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        // Start returns while the render thread runs, so each later step waits on a condition.
        app.start(JmeContext.Type.Headless);

        // Log in with the token and make a character
        AccountClientService account = connection.getService(AccountClientService.class);
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        account.addAccountListener(new AccountListener() {
                // Each challenge is answered with the token credential; the salt and capability
                // list are not used.
                public void challenge( String salt, List<String> caps ) {
                    Map<String, Object> creds = new HashMap<>();
                    creds.put("token", "token");
                    account.login("tester@localhost", creds);
                }
                public void loginStatus( boolean ok, String message ) {
                    // A failed login stores false, which the TRUE check below never accepts, so
                    // that case ends in a timeout.
                    loggedIn.set(ok);
                }
                public void accountStatus( boolean ok, String message ) {
                }
            });
        waitFor("login", () -> Boolean.TRUE.equals(loggedIn.get()));
        account.createCharacter("Hero");
        EntityData ed = world.getEntityData();
        // Polls the server's entity data until an entity with CreatedBy pointing at the user's
        // entity appears; the following lookup takes that entity as the avatar.
        waitFor("character", () -> ed.findEntity(Filters.fieldEquals(CreatedBy.class, "creatorId",
                                                                      account.getUserEntity()), CreatedBy.class) != null);
        avatar = ed.findEntity(Filters.fieldEquals(CreatedBy.class, "creatorId", account.getUserEntity()), CreatedBy.class);

        // Preload and start the session as the lobby does
        AtomicReference<Exception> done = new AtomicReference<>();
        // Runs on the render thread because the tracker and state manager are used there.
        run(() -> {
            ProgressState.ProgressTracker tracker = app.getStateManager().getState(ProgressState.class)
                    .createTracker("enterWorld", "Entering world...");
            WorldPreloader preloader = new WorldPreloader(avatar, connection, tracker);
            // The tracker is closed on both paths; GameSessionState is attached only after a
            // preload without error.
            preloader.onDone(error -> {
                    tracker.close();
                    if( error != null ) {
                        done.set(error);
                        return;
                    }
                    app.getStateManager().attach(new GameSessionState(preloader, true));
                    done.set(new Exception("none"));
                });
            // getState returns the first JobState attached, which is regularWorkers.
            app.getStateManager().getState(JobState.class).execute(preloader, 0);
        });
        waitFor("world loaded", () -> done.get() != null);
        // A preload error would carry some other message, and this assertion reports it as a
        // failure.
        assertEquals("none", done.get().getMessage(), "Preload failed");
        // The session counts as ready once the player menu and container view states are attached
        // and initialized.
        waitFor("session", () -> state(PlayerMenuState.class) != null && state(PlayerMenuState.class).isInitialized()
                                 && state(ContainerViewState.class) != null && state(ContainerViewState.class).isInitialized());
        frames();
    }

    public <T extends AppState> T state( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    public GameSessionState session() {
        return state(GameSessionState.class);
    }

    public <T> T call( Callable<T> c ) throws Exception {
        return app.enqueue(c).get(30, TimeUnit.SECONDS);
    }

    /** Runs r on the render thread (jME's task takes a null result for a time out). */
    public void run( Runnable r ) throws Exception {
        call(() -> { r.run(); return Boolean.TRUE; });
    }

    public void waitFor( String what, Callable<Boolean> condition ) throws Exception {
        waitFor(app, what, condition);
    }

    /** Waits until the condition, checked on the app's render thread, holds. */
    public static void waitFor( Application app, String what, Callable<Boolean> condition ) throws Exception {
        // The overall deadline is 30 seconds. Each check runs on the render thread with its own 30
        // second get limit, and failed checks are retried every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while( !app.enqueue(condition).get(30, TimeUnit.SECONDS) ) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for:" + what);
            Thread.sleep(20);
        }
    }

    /** Waits until a label or button shows the text. */
    public void waitShown( String text ) throws Exception {
        // Each poll calls texts(), which reads the GUI on the render thread; on timeout the
        // message lists the texts seen at that moment.
        long end = System.currentTimeMillis() + 30000;
        while( !texts().contains(text) ) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for:" + text + " in:" + texts());
            Thread.sleep(20);
        }
    }

    /** Lets the app run a few frames. */
    public void frames() throws Exception {
        // Five empty render-thread round trips, each followed by a 20 ms sleep, give queued work
        // and state updates time to run.
        for( int i = 0; i < 5; i++ ) {
            run(() -> { });
            Thread.sleep(20);
        }
    }

    /** Presses and releases the key with the modifier held (0 for none). */
    public void key( int modifier, int key ) throws Exception {
        // The order is modifier down, key down, key up, modifier up, so a call such as
        // key(KEY_LCONTROL, KEY_S) acts like a held shortcut.
        if( modifier != 0 ) {
            keyEvent(modifier, true);
        }
        keyEvent(key, true);
        keyEvent(key, false);
        if( modifier != 0 ) {
            keyEvent(modifier, false);
        }
    }

    /** Queues a key event as the (headless, silent) keyboard would. */
    public void keyEvent( int key, boolean pressed ) throws Exception {
        // The event has no character ('\0') and is not a repeat.
        input(input -> input.onKeyEvent(new KeyInputEvent(key, '\0', pressed, false)));
    }

    /** Moves the mouse to the screen location. */
    public void mouseTo( Vector2f pos ) throws Exception {
        input(input -> {
            // The deltas are measured from the current cursor, so moving from (100, 100) to (150,
            // 80) sends dx 50 and dy -20, with no wheel movement.
            Vector2f last = input.getCursorPosition();
            input.onMouseMotionEvent(new MouseMotionEvent((int)pos.x, (int)pos.y,
                                                         (int)(pos.x - last.x), (int)(pos.y - last.y), 0, 0));
        });
    }

    public void mouseButton( int button, boolean pressed ) throws Exception {
        input(input -> {
            Vector2f pos = input.getCursorPosition();
            // Presses or releases the button at the current cursor position.
            input.onMouseButtonEvent(new MouseButtonEvent(button, pressed, (int)pos.x, (int)pos.y));
        });
    }

    /** Hands the input manager an event as a device would, then lets it be processed. */
    private void input( Consumer<InputManager> event ) throws Exception {
        InputManager input = app.getInputManager();
        // InputManager accepts device events only while its private eventsPermitted flag is set,
        // so the flag is switched on around the call through reflection.
        Field permitted = InputManager.class.getDeclaredField("eventsPermitted");
        permitted.setAccessible(true);
        run(() -> {
            try {
                permitted.setBoolean(input, true);
                event.accept(input);
                permitted.setBoolean(input, false);
            } catch( IllegalAccessException e ) {
                throw new RuntimeException(e);
            }
        });
        // The event is queued by the call, and the frames that follow let the input manager and
        // listeners process it.
        frames();
    }

    /** Stops the app and waits for it to end. */
    public static void stop( Application app ) {
        // An error while the app runs or shuts down would keep stop(true) waiting for good
        app.stop(false);
        for( int i = 0; i < 500 && app.getContext().isCreated(); i++ ) {
            try {
                Thread.sleep(20);
            } catch( InterruptedException e ) {
                break;
            }
        }
    }

    public static <T extends Spatial> List<T> find( Spatial root, Class<T> type, Predicate<T> p ) {
        List<T> result = new ArrayList<>();
        root.depthFirstTraversal(s -> {
            // The type is checked before the cast, so the predicate only ever receives instances
            // of the type.
            if( type.isInstance(s) && p.test(type.cast(s)) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    /** The shown spatials of the type that pass p, in the GUI roots. */
    public <T extends Spatial> List<T> shown( Class<T> type, Predicate<T> p ) throws Exception {
        return call(() -> {
            List<T> result = new ArrayList<>();
            for( Spatial root : roots() ) {
                result.addAll(find(root, type, p));
            }
            return result;
        });
    }

    /**
     * Covers the app's GUI node, Lemur's popup layer and the perspective GUI root; it must be
     * called on the render thread.
     */
    private Spatial[] roots() {
        return new Spatial[] { app.getGuiNode(), GuiGlobals.getInstance().getPopupState().getGuiNode(),
                               state(PerspectiveGuiState.class).getRoot() };
    }

    /** The texts of the labels and buttons under the GUI roots. */
    public List<String> texts() throws Exception {
        return call(() -> {
            List<String> result = new ArrayList<>();
            for( Spatial root : roots() ) {
                for( Label l : find(root, Label.class, l -> true) ) {
                    result.add(l.getText());
                }
            }
            return result;
        });
    }

    /** Clicks the shown button with the text. */
    public void click( String text ) throws Exception {
        // The search runs on the render thread and the first match is clicked; when nothing
        // matches, the failure lists every visible text.
        List<Button> list = shown(Button.class, b -> text.equals(b.getText()));
        assertFalse(list.isEmpty(), "No button:" + text + " in:" + texts());
        run(() -> list.get(0).click());
        frames();
    }

    @Override
    public void close() {
        // The app stops first, then the server, then the world it serves.
        stop(app);
        server.close("done");
        world.close();
    }
}
