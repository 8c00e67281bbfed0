/*
 * Tests login, account creation, lobby entry, the host console, single player and credit blurbs
 * against a real GameServer on a loopback port. setUp creates a world in a temporary directory,
 * finds a free port by briefly binding a ServerSocket, and starts the server. launchApp builds a
 * headless app with the configuration, GUI, job, progress and network states and waits for
 * NetworkState. startApp also connects NetworkState to the server. Helpers find popup windows by
 * their title labels and click or type into them on the render thread. tearDown stops the app,
 * then the server, then the world.
 */
package zenratia.client.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.jme3.app.SimpleApplication;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.thread.JobState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ui.InGame;
import zenratia.client.ConfigurationState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.client.PostProcessingState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.net.AccountSession;
import zenratia.server.GameServer;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.ui.InGame.find;

/**
 *  J5/J6 (join a host, create an account, log in) and the host console
 *  through the real network states of a headless app, against the game
 *  server stand-in on a free loopback port.
 */
public class NetworkLoginTest {

    @TempDir
    File worldDir;

    private WorldManager world;
    private GameServer server;
    private int port;
    private SimpleApplication app;

    @BeforeEach
    public void setUp() throws Exception {
        // The hosted world uses the continents fractal with seed 7; its name is what
        // secondClientJoinsHostedGame expects to read back.
        WorldInfo info = new WorldInfo("Hosted World", WorldFractalFactory.CONTINENTS, 7);
        info.setDirectory(worldDir);
        world = WorldManager.createWorld(info);
        // Binding port 0 lets the system pick a free port. The socket is closed before the server
        // binds that port, so the port is only very likely still free.
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        server = new GameServer(world, null, InetAddress.getLoopbackAddress(), port, "test", new Properties());
        server.start();
    }

    @AfterEach
    public void tearDown() {
        if( app != null ) {
            // InGame.stop is used instead of stop(true), so an app that fails while shutting down
            // cannot hang tearDown.
            InGame.stop(app);
        }
        // The server closes before the world it serves.
        server.close("Shutting down.");
        world.close();
    }

    private void startApp() throws Exception {
        launchApp();
        // The connect callback ignores its result; the tests detect success when LoginState
        // becomes enabled.
        call(() -> { app.getStateManager().getState(NetworkState.class).connect("127.0.0.1", port, ok -> {}); return true; });
    }

    private void launchApp() throws Exception {
        app = new SimpleApplication(new ConfigurationState(), new GuiState(), new zenratia.client.PerspectiveGuiState(), new OptionPanelState(),
                                    new JobState("regularWorkers", 2, Thread.MIN_PRIORITY), new ProgressState(),
                                    new NetworkState()) {
            @Override
            public void simpleInitApp() {
                // The headless context has no audio device, so a silent renderer is set before the
                // GUI is initialized.
                audioRenderer = new NullAudioRenderer();
                GuiGlobals.initialize(this);
            }
        };
        AppSettings settings = new AppSettings(true);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // Polls until NetworkState exists and is initialized, since start returns while the render
        // thread is still coming up.
        waitFor("network state", () -> app.getStateManager().getState(NetworkState.class) != null
                && app.getStateManager().getState(NetworkState.class).isInitialized());
    }

    private <T> T call( Callable<T> c ) throws Exception {
        return app.enqueue(c).get(30, TimeUnit.SECONDS);
    }

    private void waitFor( String what, Callable<Boolean> condition ) throws Exception {
        InGame.waitFor(app, what, condition);
    }

    /** True when a popup window shows a label with the text. */
    private boolean showing( String text ) {
        // Only popup windows are searched, and buttons are excluded. Callers use it inside waitFor
        // or call, so it runs on the render thread.
        return !find(GuiGlobals.getInstance().getPopupState().getGuiNode(), Label.class,
                     l -> !(l instanceof Button) && text.equals(l.getText())).isEmpty();
    }

    /** The popup window whose title label reads title. */
    private Node window( String title ) throws Exception {
        // get(0) throws when no popup has that title. The title label's parent is taken as the
        // window.
        return call(() -> find(GuiGlobals.getInstance().getPopupState().getGuiNode(), Label.class,
                               l -> !(l instanceof Button) && title.equals(l.getText())).get(0).getParent());
    }

    private void click( Node window, String text ) throws Exception {
        // Clicks the first button in the window whose text matches; a missing button makes get(0)
        // throw.
        call(() -> { find(window, Button.class, b -> text.equals(b.getText())).get(0).click(); return true; });
    }

    /** Fills the window's text fields (password fields included) in order. */
    private void type( Node window, String... texts ) throws Exception {
        call(() -> {
            // Fields are filled in depth-first order, and PasswordField extends TextField, so
            // passwords take their slots in that order. Passing more texts than there are fields
            // makes get throw.
            List<TextField> fields = find(window, TextField.class, f -> true);
            for( int i = 0; i < texts.length; i++ ) {
                fields.get(i).setText(texts[i]);
            }
            return true;
        });
    }

    private void createAccountAndLogIn( String user, String password ) throws Exception {
        // Walks the full path: login form, Create New Account, the account form filled with user,
        // password and confirmation, Create Account, back to the login form, then user and
        // password and Login.
        waitFor("login form", () -> app.getStateManager().getState(LoginState.class).isEnabled());
        click(window("Enter Login Information..."), "Create New Account");
        waitFor("account form", () -> app.getStateManager().getState(CreateAccountState.class).isEnabled());
        type(window("Account Creation"), user, password, password);
        click(window("Account Creation"), "Create Account");
        waitFor("login form again", () -> app.getStateManager().getState(LoginState.class).isEnabled());
        Node login = window("Enter Login Information...");
        // Waits until the login form shows the new user ID, which signals that the account exists,
        // before typing over the fields.
        waitFor("user id filled in", () -> user.equals(find(login, TextField.class, f -> !(f instanceof PasswordField)).get(0).getText()));
        type(login, user, password);
        click(login, "Login");
    }

    @Test
    public void wrongPasswordFailsAndRightOneLogsIn() throws Exception {
        startApp();
        createAccountAndLogIn("alice", "secret-password");
        waitFor("lobby", () -> app.getStateManager().getState(LobbyState.class).isEnabled());
        // Log in again in a second session with a wrong password, then the right one
        app.stop(true);
        startApp();
        waitFor("login form", () -> app.getStateManager().getState(LoginState.class).isEnabled());
        Node login = window("Enter Login Information...");
        type(login, "alice", "wrong-password");
        click(login, "Login");
        // The rejected attempt is detected by the "Authenticating" popup, after which the login
        // form must come back.
        waitFor("error", () -> showing("Authenticating"));
        waitFor("login form again", () -> app.getStateManager().getState(LoginState.class).isEnabled());
        // The wrong password must not reach the lobby.
        assertFalse(call(() -> app.getStateManager().getState(LobbyState.class).isEnabled()));
        // The same login window is reused for the correct password.
        type(login, "alice", "secret-password");
        click(login, "Login");
        waitFor("lobby", () -> app.getStateManager().getState(LobbyState.class).isEnabled());
    }

    @Test
    public void secondClientJoinsHostedGame() throws Exception {
        // A first player is already in the hosted game
        startApp();
        createAccountAndLogIn("first", "first-password");
        waitFor("first lobby", () -> app.getStateManager().getState(LobbyState.class).isEnabled());
        // The first client is set aside and app cleared. If the second startApp throws before
        // assigning app, tearDown then skips it, and the finally block still stops the first
        // client.
        SimpleApplication first = app;
        app = null;
        try {
            startApp();
            createAccountAndLogIn("second", "second-password");
            waitFor("second lobby", () -> app.getStateManager().getState(LobbyState.class).isEnabled());
            String worldName = call(() -> {
                // The world's name is read through the client's entity data, using the world
                // entity that the account session reports.
                ConnectionState connection = app.getStateManager().getState(ConnectionState.class);
                EntityId worldEntity = connection.getService(AccountSession.class).getWorldEntity();
                return connection.getEntityData().getComponent(worldEntity, Name.class).getName();
            });
            assertEquals("Hosted World", worldName);
            // Both clients must be connected to the server at the same time.
            assertEquals(2, server.getServer().getConnections().size());
        } finally {
            first.stop(true);
        }
    }

    @Test
    public void accountCreationChecksInput() throws Exception {
        startApp();
        waitFor("login form", () -> app.getStateManager().getState(LoginState.class).isEnabled());
        click(window("Enter Login Information..."), "Create New Account");
        waitFor("account form", () -> app.getStateManager().getState(CreateAccountState.class).isEnabled());
        Node form = window("Account Creation");
        // Each row holds a user ID, a password, a confirmation and the message expected: "ab" has
        // 2 of the 3 required characters, and "short" has 5 of the 8.
        String[][] cases = {
            {"ab", "secret-password", "secret-password", "User ID must be at least 3 characters."},
            {"alice", "short", "short", "Password must be at least 8 characters."},
            {"alice", "secret-password", "other-password", "Password and confirmation do not match."}
        };
        for( String[] c : cases ) {
            type(form, c[0], c[1], c[2]);
            click(form, "Create Account");
            waitFor(c[3], () -> showing(c[3]));
            // After each rejection the account form stays enabled, so the next case types into the
            // same form.
            assertTrue(call(() -> app.getStateManager().getState(CreateAccountState.class).isEnabled()));
        }
    }

    @Test
    public void hostConsoleComesBackWithItsMessages() throws Exception {
        WorldInfo info = new WorldInfo("Host World", WorldFractalFactory.CONTINENTS, 13);
        // The hosted world gets its own subfolder and its own free port, separate from the world
        // served by setUp.
        info.setDirectory(new File(worldDir, "host"));
        WorldManager hosted = WorldManager.createWorld(info);
        int hostPort;
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            hostPort = s.getLocalPort();
        }
        launchApp();
        // Hosting is started directly on NetworkState, without a connect step; the test waits for
        // the "Server Console" popup.
        call(() -> { app.getStateManager().getState(NetworkState.class).startHosting(hosted, hostPort, "test"); return true; });
        waitFor("host console", () -> showing("Server Console"));
        // Fetched on the test thread, but its methods are only called inside render-thread tasks.
        HostManagementState console = app.getStateManager().getState(HostManagementState.class);
        call(() -> { console.newConsoleMessage("hello"); return true; });
        waitFor("message", () -> messages().endsWith("hello"));
        // The -1 limit keeps trailing empty strings, so "a\nhello" counts 2 lines and "hello\n"
        // also counts 2.
        int lines = call(() -> messages().split("\n", -1).length);

        // Connected as a player the console goes; leaving brings it back as NetworkState.stop() does
        call(() -> { console.setConnected(true); app.getStateManager().getState(NetworkState.class).stop(); return true; });
        call(() -> { console.newConsoleMessage("back"); return true; });
        waitFor("message after playing", () -> messages().endsWith("back"));
        // After the console comes back and "back" arrives, the line count must equal the count
        // taken after "hello".
        assertEquals(lines, call(() -> messages().split("\n", -1).length));
        // Shutdown Server stops hosting and brings back the main menu it was started from
        MainMenuState menu = new MainMenuState();
        menu.setEnabled(false);
        call(() -> { app.getStateManager().attachAll(new PostProcessingState(), new GameSettingsState(),
                                                                 new SoundState(), menu); return true; });
        waitFor("main menu", () -> menu.isInitialized());
        // The Shutdown Server button sits one level above the node that holds the console's title
        // label.
        click(window("Server Console").getParent(), "Shutdown Server");
        // The console counts as gone once it is no longer initialized; neither the hosted game
        // state nor the console state may remain attached.
        waitFor("console cleaned up", () -> !console.isInitialized());
        assertTrue(call(() -> app.getStateManager().getState(HostedGameState.class) == null
                              && app.getStateManager().getState(HostManagementState.class) == null));
        // Opening a socket to the old host port must be refused, because the server stopped
        // listening.
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), hostPort).close());
        assertTrue(call(() -> menu.isEnabled()));
    }

    /** The text of the host console's messages label (on the render thread). */
    private String messages() {
        // The messages label is the one whose text contains "hello", so this returns "" until that
        // message arrives; it must run on the render thread.
        return find(GuiGlobals.getInstance().getPopupState().getGuiNode(), Label.class,
                    l -> l.getText().contains("hello")).stream().map(Label::getText).findFirst().orElse("");
    }

    @Test
    public void singlePlayerReachesLobbyAndCreatesCharacter() throws Exception {
        WorldInfo info = new WorldInfo("Solo World", WorldFractalFactory.CONTINENTS, 11);
        info.setDirectory(new File(worldDir, "solo"));
        WorldManager solo = WorldManager.createWorld(info);
        launchApp();
        // Single player starts straight from the world, and the lobby must show "World: Solo
        // World".
        call(() -> { app.getStateManager().getState(NetworkState.class).startSinglePlayer(solo, null); return true; });
        waitFor("lobby", () -> app.getStateManager().getState(LobbyState.class) != null
                && app.getStateManager().getState(LobbyState.class).isEnabled());
        waitFor("world name", () -> showing("World: Solo World"));
        click(window("World: Solo World"), "Create Character");
        waitFor("character editor", () -> !find(GuiGlobals.getInstance().getPopupState().getGuiNode(), Button.class,
                                                 b -> "Create".equals(b.getText())).isEmpty());
        // The character editor is the node two levels above its Create button; its first text
        // field takes the character name.
        Node editor = call(() -> find(GuiGlobals.getInstance().getPopupState().getGuiNode(), Button.class,
                                      b -> "Create".equals(b.getText())).get(0).getParent().getParent());
        type(editor, "Solveig");
        click(editor, "Create");
        // The new character's name must appear in the lobby.
        waitFor("character in the lobby", () -> showing("Solveig"));
    }

    @Test
    public void blurbsStartOverWhenShownAgain() throws Exception {
        launchApp();
        CreditsState blurbs = new CreditsState();
        // The fade time is shortened so the blurbs change quickly.
        blurbs.setFadeTime(0.1f);
        blurbs.addCredit("First", 0, 0.5, 0.5, 0.1);
        blurbs.addCredit("Second", 0.5, 60, 0.5, 0.1);
        call(() -> app.getStateManager().attach(blurbs));
        waitFor("second blurb", () -> showing("Second"));
        // Detached and attached again, as the lobby does for another Play after a failed one
        call(() -> app.getStateManager().detach(blurbs));
        waitFor("cleaned up", () -> !blurbs.isInitialized());
        call(() -> app.getStateManager().attach(blurbs));
        // After reattaching, the first blurb shows and the second does not, so the blurbs start
        // over.
        waitFor("first blurb again", () -> showing("First") && !showing("Second"));
    }
}
