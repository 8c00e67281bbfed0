/*
 * Drives the client's network workflow with a string state machine covering connecting, login,
 * account creation, lobby and play, and attaches the child app states each path needs. connect()
 * sets up login, account and lobby screens for a remote server. startSinglePlayer() hosts an
 * in-process server and logs in automatically with a fixed token. In both paths, account service
 * callbacks are queued onto the application thread and turned into state machine triggers.
 * initialize() attaches the reactions to those transitions: error popups, progress text, enabling
 * each screen and saving game info. When the machine stops it calls stop(), which closes the
 * connection, restores a menu and removes all children.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.network.ClientStateListener;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fsm.TransitionEvent;
import com.simsilica.fsm.TransitionListener;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.sim.SimEvent;
import com.simsilica.state.CompositeAppState;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.client.AccountClientService;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The main network connector and hosting state.  Attaches and detaches
 *  sub-states for the various mode we need, like hosting, logging in, etc.
 *
 */
public class NetworkState extends CompositeAppState {

    /**
     * State names; error popups for failures use the state being left as their title, so these
     * strings are shown to the user.
     */
    public static final String STATE_CONNECTING = "Connecting";
    public static final String STATE_CONNECTED = "Connected";
    public static final String STATE_LOGGING_IN = "Logging In";
    public static final String STATE_LOGGED_IN = "Logged In";
    public static final String STATE_AUTHENTICATING = "Authenticating";
    public static final String STATE_CREATE_ACCOUNT = "Create Account";
    public static final String STATE_WAIT_FOR_ACCOUNT = "Wait for Account";
    public static final String STATE_ENTERING_WORLD = "Entering World";
    public static final String STATE_PLAYING = "Playing";

    /**
     * Trigger names; "disconnect" and "exit" end the machine from any state, while "back" ends it
     * only where a state declares that.
     */
    public static final String T_DISCONNECT = "disconnect";
    public static final String T_SUCCESS = "success";
    public static final String T_FAILURE = "failure";
    public static final String T_BACK = "back";
    public static final String T_EXIT = "exit";
    public static final String T_LOGIN = "login";
    public static final String T_PLAY = "play";
    public static final String T_CHALLENGE = "challenge";
    public static final String T_CREATE = "create";

    private float nextTime = 5;
    private int testIndex = 0;
    private String[][] testTriggers = {
            { T_SUCCESS, null },
            { T_CHALLENGE, null },
            { T_CREATE, null },
            { T_CREATE, "MyUser" },
            { T_SUCCESS, null },
            { T_PLAY, "MyUser" }
    };

    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    private ConfigurationState config;
    private StateMachine<String, String> fsm;

    /**
     * The machine is built here so its states exist before initialize() hooks listeners onto them.
     */
    public NetworkState() {
        super();
        this.fsm = configureRemotePlayerFsm();
    }

    /**
     * Falls back to "unknown" when the lookup fails, and that value then becomes part of the
     * single player user ID.
     */
    protected String getHost() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        } catch( IOException e ) {
            log.error("Error retriving local host information", e);
        }
        return "unknown";
    }

    /**
     * Interruption is rethrown as an unchecked exception, with the original as its cause.
     */
    protected void safeSleep( long ms ) {
        try {
            Thread.sleep(ms);
        } catch( InterruptedException e ) {
            throw new RuntimeException("blah", e);
        }
    }

    /**
     * Lets other code fire a trigger without a payload, for example to leave a screen.
     */
    public void trigger( String trigger ) {
        fsm.trigger(trigger);
    }

    /**
     * Any runtime failure while starting tears down hosting and the network children, then
     * rethrows so the caller still sees the error.
     */
    public void startSinglePlayer( WorldManager world, GameInfo lastGame ) {
        log.info("startSinglePlayer(" + world + ", " + lastGame + ")");
        try {
            start(world, lastGame);
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            stopHosting();
            stop();
            throw e;
        }
    }

    /**
     * The false flag and null token mark a hosted multiplayer server, which stop() handles by
     * returning to host management.
     */
    public void startHosting( WorldManager world, int port, String description ) {
        EventBus.addListener(this, SimEvent.simFailed);

        getStateManager().attach(new HostedGameState(world, port, description, false, null));
        getStateManager().attach(new HostManagementState());
    }

    /**
     * Each state is detached only if present, so this can run when nothing is hosted.
     */
    public void stopHosting() {
        EventBus.removeListener(this, SimEvent.simFailed);

        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            getStateManager().detach(host);
        }

        HostManagementState admin = getState(HostManagementState.class);
        if( admin != null ) {
            getStateManager().detach(admin);
        }
    }

    /**
     *  Connects to a remote server, setting up the login, account creation
     *  and lobby states that the connection workflow needs.
     */
    public void connect( String ip, int port, Consumer<Boolean> loginStatus ) {

        // The screens are added before the machine starts, because its enter and exit hooks look
        // them up with getState.
        addChild(new LoginState(fsm));
        addChild(new CreateAccountState(fsm));
        addChild(new LobbyState(false, fsm));

        addChild(new TimeState());

        ConnectionState connection = addChild(new ConnectionState(fsm, ip, port, null));

        // Fabric index setup is added only when no game is hosted in this same process.
        if( getState(HostedGameState.class) == null ) {
            connection.addService(new FabricIndexSetup(getApplication()));
        }

        AccountClientService account = connection.getService(AccountClientService.class);

        // Each callback queues its work onto the application thread, so triggers and GUI changes
        // happen there.
        account.addAccountListener(new AccountListener() {

            @Override
            public void challenge( String randomSalt, List<String> caps ) {
                log.info("challenge(" + randomSalt + ", " + caps + ")");
                getApplication().enqueue(() -> {
                    // Make sure the back end state knows about it first as
                    // the front-end might immediately initiate.
                    getState(LoginState.class).challenge(randomSalt, caps);
                    // The capability list travels as the transition payload.
                    fsm.trigger(T_CHALLENGE, caps);
                });
            }

            @Override
            public void loginStatus( boolean loggedIn, String message ) {
                log.info("loginStatus(" + loggedIn + ", " + message + ")");
                getApplication().enqueue(() -> {
                    // The caller's status callback hears the outcome before the state machine
                    // reacts to it.
                    loginStatus.accept(loggedIn);

                    if( loggedIn ) {
                        // The player is set before the success trigger, because entering Logged In
                        // enables the lobby.
                        getState(LobbyState.class).setPlayer(account.getUserEntity());
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }

            @Override
            public void accountStatus( boolean success, String message ) {
                log.info("accountStatus(" + success + ", " + message + ")");
                getApplication().enqueue(() -> {
                    // Success moves Wait for Account back to Logging In, and failure returns to
                    // Create Account.
                    if( success ) {
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }
        });

        // Give it the initial state
        fsm.start(ip);
    }

    /**
     * Runs a local hosted game and logs in without any login screen. The user ID is the system
     * user name, an @ and the host name, for example user "u" on host "h" gives "u@h".
     */
    protected void start( WorldManager world, GameInfo lastGame ) {
        EventBus.addListener(this, SimEvent.simFailed);

        // Identify the player by concatenating the user name and
        // host name together.
        String user = System.getProperty("user.name");
        String host = getHost();

        String userId = user + "@" + host;
        // Reuses the entity already named with this user ID, or creates one carrying a Name
        // component.
        EntityId player = world.findNamedEntity(userId);
        if( player == null ) {
            log.info("World does not have a local player yet, creating one for:" + userId);
            player = world.getEntityData().createEntity();
            world.getEntityData().setComponents(player, new Name(userId));
        } else {
            log.info("Using existing player:" + userId + "  entityId:" + player);
        }

        // A mismatch with the last saved game is only logged; startup continues.
        if( lastGame != null && (!Objects.equals(userId, lastGame.userId)
                || !Objects.equals(player, lastGame.userEntity)) ) {
            log.warn("Last game's user does not match current user, user:" + userId + ", " + player
                    + "  last user:" + lastGame.userId + ", " + lastGame.userEntity);
        }

        // Fixed token shared between the hosted game and the local connection
        Supplier<String> tokenSupplier = Suppliers.ofInstance("for now");

        // The same port serves both the hosted game and the local connection to it.
        int port = 8969;
        // The true flag marks single player, which stop() and saveGameInfo() check.
        getStateManager().attach(new HostedGameState(world, port, "single player", true, tokenSupplier));

        // No login or account screens are added here; the challenge is answered automatically,
        // taking the machine from Connected straight to Authenticating.
        addChild(new LobbyState(true, fsm));

        addChild(new TimeState());

        // Connect to the local host in process.
        ConnectionState connection = addChild(new ConnectionState(fsm, "127.0.0.1", port, tokenSupplier));

        AccountClientService account = connection.getService(AccountClientService.class);
        account.addAccountListener(new AccountListener() {

            @Override
            public void challenge( String randomSalt, List<String> caps ) {
                log.info("challenge(" + randomSalt + ", " + caps + ")");
                getApplication().enqueue(() -> {
                    // In a single player game we'll just trigger the
                    // login as if the server got what it wanted
                    fsm.trigger(T_LOGIN, userId);

                    // In single player mode, we'll just automatically use
                    // the token.
                    Map<String, Object> creds = new HashMap<>();
                    creds.put("token", tokenSupplier.get());
                    account.login(userId, creds);
                });
            }

            @Override
            public void loginStatus( boolean loggedIn, String message ) {
                log.info("loginStatus(" + loggedIn + ", " + message + ")");
                getApplication().enqueue(() -> {
                    if( loggedIn ) {
                        getState(LobbyState.class).setPlayer(account.getUserEntity());
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }

            @Override
            public void accountStatus( boolean success, String message ) {
                log.info("accountStatus(" + success + ", " + message + ")");
                // Single player never expects account creation, so any account status callback is
                // treated as an error.
                throw new UnsupportedOperationException("Account operations not supported in single player");
            }

        });

        // Give it the initial state
        fsm.start("localhost");
    }

    /**
     * Called when the machine stops. It closes and removes the connection, then returns to the
     * main menu for single player or for a plain client, or to host management for a hosted
     * server. Finally it removes every child state.
     */
    protected void stop() {
        log.info("stop()");

        ConnectionState connection = getChild(ConnectionState.class);
        if( connection != null ) {
            connection.close();
            removeChild(connection);
        }

        HostedGameState hostedGame = getState(HostedGameState.class);
        log.info("hosted game:" + hostedGame);
        if( hostedGame != null ) {
            // Single player also shuts down the local server it started.
            if( hostedGame.isSinglePlayer() ) {
                stopHosting();
                getState(MainMenuState.class).setEnabled(true);
            } else {
                // Go back to the hosting menu
                getState(HostManagementState.class).setConnected(false);
                getState(HostManagementState.class).setEnabled(true);
            }

        } else {
            GameSessionState gst = getState(GameSessionState.class);
            if( gst != null ) {
                // Make sure it is stopped
                gst.setEnabled(false);
                getApplication().getStateManager().detach(gst);
            }
            getState(MainMenuState.class).setEnabled(true);
        }

        // Unhook all children by default so that we don't cruft up too much
        clearChildren();
    }

    /**
     * Stores the world directory, user ID and user entity under "lastGame" in the configuration,
     * and only for single player games. It runs on entering the world.
     */
    protected void saveGameInfo() {

        HostedGameState host = getState(HostedGameState.class);
        if( host == null || !host.isSinglePlayer() ) {
            return;
        }

        // For now we only save game info for single player servers

        WorldManager world = host.getWorldManager();
        WorldInfo info = world.getInfo();
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId user = account.getUserEntity();
        String userId = world.getName(user);

        GameInfo game = new GameInfo(info.getDirectory(), userId, user, null);
        log.info("gameInfo:");
        log.info("  world:" + info);
        log.info("  userId:" + userId + "  user entity:" + user);
        config.set("lastGame", game);
    }

    /**
     * A remote login follows Connecting, then success to Connected, challenge to Logging In, login
     * to Authenticating, success to Logged In, play to Entering World and success to Playing. The
     * back trigger from Logging In or Authenticating ends the machine.
     */
    protected StateMachine<String, String> configureRemotePlayerFsm() {

        StateMachine<String, String> fsm = new StateMachine<>();

        // Make sure we can always disconnect and quit
        fsm.addDefaultTermination(T_DISCONNECT);
        fsm.addDefaultTermination(T_EXIT);

        fsm.setStart(STATE_CONNECTING)
                .addTransition(T_SUCCESS, STATE_CONNECTED);

        fsm.getState(STATE_CONNECTED)
                .addTransition(T_CHALLENGE, STATE_LOGGING_IN)
                .addTransition(T_LOGIN, STATE_AUTHENTICATING);

        fsm.getState(STATE_LOGGING_IN)
                .addTermination(T_BACK)
                .addTransition(T_LOGIN, STATE_AUTHENTICATING)
                .addTransition(T_CREATE, STATE_CREATE_ACCOUNT);

        fsm.getState(STATE_AUTHENTICATING)
                .addTermination(T_BACK)
                .addTransition(T_FAILURE, STATE_LOGGING_IN)
                .addTransition(T_SUCCESS, STATE_LOGGED_IN);

        // A failed account creation returns to the form, and a successful one returns to the login
        // screen.
        fsm.getState(STATE_CREATE_ACCOUNT)
                .addTransition(T_BACK, STATE_LOGGING_IN)
                .addTransition(T_CREATE, STATE_WAIT_FOR_ACCOUNT);

        fsm.getState(STATE_WAIT_FOR_ACCOUNT)
                .addTransition(T_BACK, STATE_LOGGING_IN)
                .addTransition(T_FAILURE, STATE_CREATE_ACCOUNT)
                .addTransition(T_SUCCESS, STATE_LOGGING_IN);

        fsm.getState(STATE_LOGGED_IN)
                .addTransition(T_PLAY, STATE_ENTERING_WORLD);

        // Back or failure while entering the world returns to the lobby state rather than ending
        // the session.
        fsm.getState(STATE_ENTERING_WORLD)
                .addTransition(T_BACK, STATE_LOGGED_IN)
                .addTransition(T_FAILURE, STATE_LOGGED_IN)
                .addTransition(T_SUCCESS, STATE_PLAYING);

        fsm.getState(STATE_PLAYING)
                .addTransition(T_BACK, STATE_LOGGED_IN);

        return fsm;
    }

    @Override
    protected void initialize( Application app ) {

        // The configuration state is required; saveGameInfo() writes through it.
        config = getState(ConfigurationState.class, true);

        // Hook up some failure messages
        fsm.addTransitionListener(null, null, T_FAILURE, String.class, e -> getApplication().enqueue(
                () -> getState(GuiState.class).showError(String.valueOf(e.getFrom()), String.valueOf(e.getPayload()))));
        // Failures are handled by payload type: a String payload is shown as it is, while for a
        // Throwable the message is shortened by cleanupThrowableMessage. If the message is null,
        // the payload's string form is used instead.
        fsm.addTransitionListener(null, null, T_FAILURE, Throwable.class, e -> getApplication().enqueue(() -> {
            String msg = cleanupThrowableMessage(e.getPayload(Throwable.class).getMessage());
            if( msg == null ) {
                msg = String.valueOf(e.getPayload());
            }
            getState(GuiState.class).showError(String.valueOf(e.getFrom()), msg);
        }));
        // Disconnect popups use a fixed "Disconnected" title instead of the state name.
        fsm.addTransitionListener(null, null, T_DISCONNECT, String.class, e -> getApplication().enqueue(() -> {
            getState(GuiState.class).showError("Disconnected", String.valueOf(e.getPayload()));
        }));
        fsm.addTransitionListener(null, null, T_DISCONNECT, Throwable.class, e -> getApplication().enqueue(() -> {
            String msg = cleanupThrowableMessage(e.getPayload(Throwable.class).getMessage());
            if( msg == null ) {
                msg = String.valueOf(e.getPayload());
            }
            getState(GuiState.class).showError("Disconnected", msg);
        }));
        // For network disconnects the reason field is shown, or the payload's string form when
        // there is none.
        fsm.addTransitionListener(null, null, T_DISCONNECT, ClientStateListener.DisconnectInfo.class, e -> {
            log.info("Disconnect:" + e.getPayload());
            getApplication().enqueue(() -> {
                String msg = e.getPayload(ClientStateListener.DisconnectInfo.class).reason;
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", msg);
            });
        });

        // Set up some automatic progress management
        fsm.setStart(STATE_CONNECTING)
                .onEnter(new UpdateProgress("Connecting:"))
                .onExit(new UpdateProgress(null));
        // Each progress entry appends the transition payload to its text, and each exit clears the
        // text.
        fsm.getState(STATE_CONNECTED)
                .onEnter(new UpdateProgress("Waiting for server..."))
                .onExit(new UpdateProgress(null));
        fsm.getState(STATE_AUTHENTICATING)
                .onEnter(new UpdateProgress("Authenticating:"))
                .onExit(new UpdateProgress(null));
        fsm.getState(STATE_WAIT_FOR_ACCOUNT)
                .onEnter(new UpdateProgress("Creating account:"))
                .onExit(new UpdateProgress(null));
        // Game info is saved each time the world is entered, including re-entry from the lobby.
        fsm.getState(STATE_ENTERING_WORLD)
                .onEnter(this::saveGameInfo);

        // Enable/disable the gui as we transition state
        fsm.getState(STATE_LOGGING_IN)
                .onEnter(() -> getState(LoginState.class).setEnabled(true))
                .onExit(() -> getState(LoginState.class).setEnabled(false));
        // Each screen is enabled only while its state is active, so at most one of these popups is
        // open at a time.
        fsm.getState(STATE_CREATE_ACCOUNT)
                .onEnter(() -> getState(CreateAccountState.class).setEnabled(true))
                .onExit(() -> getState(CreateAccountState.class).setEnabled(false));
        fsm.getState(STATE_LOGGED_IN)
                .onEnter(() -> getState(LobbyState.class).setEnabled(true))
                .onExit(() -> getState(LobbyState.class).setEnabled(false));

        // Any termination, whether disconnect, exit or back, ends in stop().
        fsm.onStop(this::stop);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
    }

    /**
     * Registered for simFailed events in start() and startHosting(), and removed in stopHosting().
     */
    protected void simFailed( SimEvent event ) {
        log.info("simulation failed to start");
        getApplication().enqueue(() -> {
        });
    }

    /**
     * Captures the text after the aborted event exception name.
     */
    private static final Pattern ABORT_PATTERN =
            Pattern.compile("Caused by: com.simsilica.event.EventAbortedException:\\s*(.*)");
    /**
     * Captures what follows the first colon on the line after the remote call prefix. For "Error
     * calling remote procedure:x\nsome.Error: Name taken" the result is "Name taken".
     */
    private static final Pattern RPC_PATTERN =
            Pattern.compile("Error calling remote procedure:.*\\s.*?:\\s*(.*)");

    /**
     * Tries the abort pattern before the remote call pattern, returns the first captured group,
     * and otherwise returns the message unchanged; null passes through.
     */
    private static String cleanupThrowableMessage( String message ) {
        if( message == null ) {
            return message;
        }
        Matcher m = ABORT_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
        m = RPC_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
        return message;
    }

    /**
     * Null text clears the shared "network" tracker, which is created on first use. Otherwise it
     * sets the text plus the payload, so entering Connecting with host "h" shows "Connecting:h".
     */
    protected class UpdateProgress implements TransitionListener<String> {

        private String text;
        private RangedValueModel progressValue;

        public UpdateProgress( String text ) {
            this(text, null);
        }

        public UpdateProgress( String text, RangedValueModel progressValue ) {
            this.text = text;
            this.progressValue = progressValue;
        }

        @Override
        public void transition( TransitionEvent<String> t ) {
            log.info("Update progress:" + t);
            ProgressState.ProgressTracker tracker = getState(ProgressState.class).getTracker("network", true);
            if( text == null ) {
                tracker.setText(null);
                return;
            }

            // Only the two-argument constructor supplies a value; every use in this class passes
            // none.
            if( progressValue != null ) {
                tracker.setValue(progressValue);
            }
            if( t.getPayload() != null ) {
                tracker.setText(text + t.getPayload());
            } else {
                tracker.setText(text);
            }
        }
    }
}
