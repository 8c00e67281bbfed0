/*
 * Shows a modal host-management window for a game server running in the same application: a
 * console log, a connection list and admin action buttons. Server callbacks and admin-shell output
 * arrive on other threads and are moved to the render thread. There newConsoleMessage splits text
 * into color-prefixed lines held in a fixed-length list, and update pushes that list to a label.
 * onEnable sizes the window from the GUI and derives how many lines fit. Connecting as a player
 * through NetworkState hides the window, and initialize requires HostedGameState to be attached.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.component.TextEntryComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.server.ChatHostedService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.MainMenuState;
import zenratia.shell.CommandShell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a modal dialog box that manages the current
 * hosted game state.  This provides a "back to game"
 * option.
 *
 */
public class HostManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostManagementState.class);

    /**
     * Line-break sentinel that toTokens adds and newConsoleMessage tests with ==, so no String
     * token can be mistaken for it.
     */
    private static Object LF = new Object();

    // Message tokens.
    private Pattern TOKENS = Pattern.compile("([\r\n])|(\\\\#[0-9a-fA-F]{3,8}#)");

    /**
     * jME text rendering reads these codes as color changes. Every stored line begins with one, so
     * its color never depends on the line above.
     */
    private static final String C_GREY = "\\#777#";
    private static final String C_GREEN = "\\#0f0#";
    private static final String C_RED = "\\#f00#";
    private static final String C_PINK = "\\#f8f#";
    private static final String C_CYAN = "\\#0ff#";
    private static final String C_YELLOW = "\\#ff0#";
    private static final String C_WHITE = "\\#fff#";

    /**
     * Captured in initialize, which runs on the render thread; newConsoleMessage compares against
     * it to decide whether to re-enqueue itself.
     */
    private Thread renderThread;

    private HostedGameState host;
    private Server server;
    private CommandShell adminShell;

    private ChatListener chatListener = new ChatListener();
    private Container window;
    private Container connectionsPanel;
    private ListBox<ConnectionInfo> playerList;
    private VersionedList<ConnectionInfo> connections = new VersionedList<ConnectionInfo>();
    /**
     * Finds the ConnectionInfo shown in connections for removal and renaming; both collections
     * change only inside tasks queued on the render thread.
     */
    private Map<HostedConnection, ConnectionInfo> connectionIndex = new HashMap<HostedConnection, ConnectionInfo>();
    private ConnectionObserver connectionObserver = new ConnectionObserver();
    private Container chatLog;
    private List<String> messages = new ArrayList<String>();
    /**
     * Used until onEnable computes how many lines fit; messages is padded or trimmed to exactly
     * this length.
     */
    private int maxMessageCount = 20;  // might prefer lines but works for now
    /**
     * Set by newConsoleMessage and cleared by updateMessages, so the label text is rebuilt at most
     * once per frame and only after a change.
     */
    private boolean messagesInvalid;
    private Label messagesLabel;
    private TextField console;
    private Container adminPanel;
    private Container actionPanel;
    /**
     * List order is button order, and resetActionList shows only the enabled actions.
     */
    private List<Action> adminActions = new ArrayList<Action>();
    /**
     * CallMethodAction calls the method with the given name on this state, so these strings must
     * match connect, back and shutdown.
     */
    private Action connectAction = new CallMethodAction("Connect as Player", this, "connect");
    private Action backAction = new CallMethodAction("Back to Game", this, "back");

    public HostManagementState() {
        // An ordered list of actions we'll support
        adminActions.add(connectAction);
        adminActions.add(backAction);
        adminActions.add(new CallMethodAction("Shutdown Server", this, "shutdown"));
    }

    protected void connect() {
        log.info("connect()");

        // Connects a client to this host over the loopback address on the hosted port, and the
        // callback's boolean goes to setConnected.
        getState(NetworkState.class).connect("127.0.0.1", host.getPort(), (connected -> setConnected(connected)));
    }

    protected void setConnected( boolean connected ) {
        log.info("setConnected(" + connected + ")");

        // When connected, Connect is disabled, Back is enabled and this state is disabled, which
        // removes the window. The next onEnable builds buttons from these flags.
        connectAction.setEnabled(!connected);
        backAction.setEnabled(connected);
        setEnabled(!connected);
    }

    protected void back() {
        log.info("back()");
    }

    protected void shutdown() {
        log.info("shutdown()");
        // Stops hosting and turns the main menu back on.
        getState(NetworkState.class).stopHosting();
        getState(MainMenuState.class).setEnabled(true);
    }


    @Override
    protected void initialize(Application app) {
        this.renderThread = Thread.currentThread();

        // First get the hosted game state.
        this.host = getState(HostedGameState.class, true);

        this.server = host.getGameServer().getServer();

        // Chat events and connection changes arrive on server threads; both listeners move their
        // work to the render thread.
        server.getServices().getService(ChatHostedService.class).addChatSessionListener(chatListener);

        server.addConnectionListener(connectionObserver);

        this.adminShell = host.getGameServer().getAdminShell();
        // Shell output is shown in white through the one-argument newConsoleMessage, which may be
        // called from any thread.
        adminShell.setOutput( (line) -> { newConsoleMessage(line); });

        // Set the enabled status of some pieces
        connectAction.setEnabled(true);
        backAction.setEnabled(false);

        window = new Container(new BorderLayout(), new ElementId("window"));

        chatLog = window.addChild(new Container(new BorderLayout()),
                                BorderLayout.Position.Center);

        chatLog.addChild(new Label("Server Console", new ElementId("window.title")),
                                   BorderLayout.Position.North);

        connectionsPanel = window.addChild(new Container(new BorderLayout()),
                                           BorderLayout.Position.East);
        connectionsPanel.addChild(new Label("Connections", new ElementId("window.title")),
                                   BorderLayout.Position.North);
        // The ListBox shows each entry's toString and redraws when the VersionedList's version
        // changes.
        playerList = connectionsPanel.addChild(new ListBox<ConnectionInfo>(connections));

        adminPanel = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)),
                                           BorderLayout.Position.West);
        adminPanel.addChild(new Label("Admin Actions", new ElementId("window.title")));
        actionPanel = adminPanel.addChild(new Container());
        // This empty last row is the one FillMode.Last stretches, which keeps the title and
        // buttons at the top.
        adminPanel.addChild(new Label(""));

        messagesLabel = chatLog.addChild(new Label("No messages yet"), BorderLayout.Position.Center);
        messagesLabel.setTextVAlignment(VAlignment.Top);
        messagesLabel.setBackground(new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        messagesLabel.setBorder(null);
        messagesLabel.setInsets(new Insets3f(0, 0, 0, 0));

        console = chatLog.addChild(new TextField(""), BorderLayout.Position.South);
        // Enter submits the typed line through NewLine, and Escape clears it.
        console.getActionMap().put(new KeyAction(KeyInput.KEY_RETURN), new NewLine());
        console.getActionMap().put(new KeyAction(KeyInput.KEY_ESCAPE), new Escape());
    }

    @Override
    protected void cleanup(Application app) {
        // Remove our listeners from the server
        if( server != null ) {
            server.removeConnectionListener(connectionObserver);
            server.getServices().getService(ChatHostedService.class).removeChatSessionListener(chatListener);
        }
    }

    @Override
    protected void onEnable() {
        // Rebuilt on every show so the buttons follow the current enabled flags.
        resetActionList();

        // Always adjust ourselves into the center as large as we feel like...
        GuiGlobals globals = GuiGlobals.getInstance();
        Vector2f guiSize = globals.getPopupState().getGuiSize();

        // Clears the size set by the previous enable so the preferred sizes read next come from
        // the content.
        window.setPreferredSize(null);

        Vector3f messagesPref = messagesLabel.getPreferredSize();
        Vector3f windowPref = window.getPreferredSize();
        log.info("window pref:" + windowPref + "  \nx1 messages pref:" + messagesPref);

        // Worked example: a 720-high GUI gives a height of 648. With a 20-unit lineSize, 648/20 =
        // 32.4 truncates to 32. Subtracting 2 and then 1 leaves 29 lines, and the player list
        // shows 24 items.
        float height = guiSize.y * 0.9f;

        window.setPreferredSize(new Vector3f(guiSize.x * 0.9f, guiSize.y * 0.9f, 10));
        float fontSize = messagesLabel.getFontSize();
        // messagesPref is the label size before the window is resized and fits all of the label's
        // current lines, so one line's height is that height over the line count.
        float lineSize = messagesPref.y / messagesLabel.getText().split("\n", -1).length;
        log.info("GUI height:" + guiSize.y + "  messages height:" + height + "  font size:" + fontSize + "  lineSize:" + lineSize);
        maxMessageCount = (int)(height / lineSize);

        // Still not sure why we have to subtract two lines here but we do.
        maxMessageCount -= 2;

        // Then there's the chat line.
        maxMessageCount--;

        log.info("max message count:" + maxMessageCount);
        playerList.setVisibleItems(maxMessageCount - 5);

        globals.getPopupState().centerInGui(window);
        // Shown modal over a half-transparent black backdrop, with focus on the window so key
        // input reaches it.
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        // The window object is kept and shown again by the next onEnable.
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Called every frame; the label only changes when messagesInvalid is set.
        updateMessages();
    }

    protected void resetActionList() {
        // Clearing first keeps repeated enables from stacking duplicate buttons.
        actionPanel.clearChildren();
        for( Action a : adminActions ) {
            if( a.isEnabled() ) {
                actionPanel.addChild(new ActionButton(a));
            }
        }
    }

    protected void updateMessages() {
        if( !messagesInvalid ) {
            return;
        }

        // messages always holds maxMessageCount entries, so the label shows that many lines, with
        // blank padding at the top.
        messagesLabel.setText(String.join("\n", messages));
        messagesInvalid = false;
    }

    /**
     * Example: "a\#f00#b\nc" gives "a", TextColor(\#f00#), "b", LF, "c". The text before the first
     * match and after the last is always added, even when empty, so "" gives one empty string.
     * Each \r or \n counts as a break of its own.
     */
    protected List<Object> toTokens( String s ) {
        List<Object> list = new ArrayList<Object>();
        Matcher m = TOKENS.matcher(s);
        int lastStart = 0;
        while( m.find() ) {
            list.add(s.substring(lastStart, m.start()));
            if( m.group(1) != null ) {
                list.add(LF);
            }
            if( m.group(2) != null ) {
                list.add(new TextColor(m.group(2)));
            }
            lastStart = m.end();
        }
        list.add(s.substring(lastStart, s.length()));
        return list;
    }

    protected void newConsoleMessage( String color, String consoleMessage ) {
        // Off the render thread, the call re-queues itself with the same arguments and returns, so
        // messages is only touched on the render thread.
        if( Thread.currentThread() != renderThread ) {
            getApplication().enqueue(() -> {
                newConsoleMessage(color, consoleMessage);
            });
            return;
        }

        log.info("newConsoleMessage(" + consoleMessage + ")");

        // Break the newlines up into separate message lines, carrying
        // the current color over to each new line.
        List<Object> tokens = toTokens(consoleMessage);
        // The trailing LF flushes the last line, so each call adds at least one line.
        tokens.add(LF);
        String lastColor = color;
        // Example: C_GREEN with "a\nb" stores "\#0f0#a" and "\#0f0#b". After a TextColor token,
        // later lines start with that color instead.
        StringBuilder line = new StringBuilder(lastColor);
        for( Object t : tokens ) {
            if( t instanceof TextColor ) {
                lastColor = ((TextColor)t).color;
                line.append(lastColor);
                continue;
            }

            if( t == LF ) {
                messages.add(line.toString());
                line = new StringBuilder(lastColor);
                continue;
            }

            line.append(t);
        }

        // Note: it is very important for our final render to have exactly
        // the same number of lines that our label has lines visible
        // so that it doesn't throw off the layout.  So we'll 0 prepad
        // and pop off the front.  Note: it might be ideal to repeat the
        // color code.
        while( messages.size() < maxMessageCount ) {
            messages.add(0, "");
        }

        // The oldest lines go first; a maxMessageCount of zero or less empties the list.
        while( messages.size() > maxMessageCount ) {
            messages.remove(0);
        }

        messagesInvalid = true;
    }

    protected void newConsoleMessage( String consoleMessage ) {
        newConsoleMessage(C_WHITE, consoleMessage);
    }

    protected void addConnection( HostedConnection conn ) {
        ConnectionInfo info = new ConnectionInfo(conn);
        connectionIndex.put(conn, info);
        connections.add(info);
    }

    protected void removeConnection( HostedConnection conn ) {
        // A connection that was never added is ignored.
        ConnectionInfo info = connectionIndex.remove(conn);
        if( info != null ) {
            connections.remove(info);
        }
    }

    /**
     * The name arrives by client id, so the connection is looked up on the server first. Setting
     * the same object back bumps the VersionedList version, so the ListBox redraws the new name.
     */
    protected void setPlayerName( int clientId, String name ) {
        HostedConnection conn = server.getConnection(clientId);
        ConnectionInfo info = connectionIndex.get(conn);
        if( info != null ) {
            info.setName(name);
            int index = connections.indexOf(info);
            if( index >= 0 ) {
                connections.set(index, info);
            }
        }
    }

    /**
     * List entry for one connection, shown as id:address:Connecting until setName supplies a
     * player name.
     */
    private class ConnectionInfo {
        HostedConnection conn;
        String playerName;

        public ConnectionInfo( HostedConnection conn ) {
            this.conn = conn;
        }

        public void setName( String playerName ) {
            this.playerName = playerName;
        }

        @Override
        public String toString() {
            if( playerName == null ) {
                return conn.getId() + ":" + conn.getAddress() + ":Connecting";
            }
            return conn.getId() + ":" + conn.getAddress() + ":" + playerName;
        }
    }

    /**
     * The server calls these off the render thread, and both enqueue their work so the connection
     * collections change only on the render thread.
     */
    private class ConnectionObserver implements ConnectionListener {

        @Override
        public void connectionAdded( Server server, HostedConnection conn ) {
            log.info("connectionAdded(" + conn + ")");
            getApplication().enqueue(() -> {
                addConnection(conn);
            });
        }

        @Override
        public void connectionRemoved( Server server, HostedConnection conn ) {
            log.info("connectionRemoved(" + conn + ")");
            getApplication().enqueue(() -> {
                removeConnection(conn);
            });
        }
    }

    private class ChatListener implements ChatSessionListener {

        @Override
        public void playerJoined( int clientId, String playerName ) {
            log.info("playerJoined(" + clientId + ", " + playerName + ")");
            // Both steps are queued together because setPlayerName touches the connection list.
            // newMessage and playerLeft call newConsoleMessage directly, since it re-queues
            // itself.
            getApplication().enqueue(() -> {
                newConsoleMessage(C_GREEN, playerName + " has joined.");
                setPlayerName(clientId, playerName);
            });
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            log.info("newMessage(" + clientId + ", " + playerName + ", " + message + ")");
            // The name is cyan, and C_WHITE switches the message body to white.
            newConsoleMessage(C_CYAN, playerName + ":" + C_WHITE + message);
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            log.info("playerLeft(" + clientId + ", " + playerName + ")");
            newConsoleMessage(C_GREEN, playerName + " has left.");
        }
    }

    private class NewLine implements KeyActionListener {
        public void keyAction( TextEntryComponent source, KeyAction key ) {
            String text = console.getText();
            console.setText("");

            if( text.length() == 0 ) {
                // A bit of a hack to get some spacing
                newConsoleMessage(C_GREY, "");
                return;
            }

            try {
                newConsoleMessage(C_YELLOW, ">" + text);
                // The shell prints its own output to the console.
                adminShell.execute(text);
            } catch( IllegalArgumentException e ) {
                newConsoleMessage(C_PINK, "ERROR:" + C_WHITE + e.getMessage());
            } catch( Exception e ) {
                newConsoleMessage(C_PINK, "ERROR:" + C_WHITE + e);
            }
        }
    }

    private class Escape implements KeyActionListener {
        public void keyAction( TextEntryComponent source, KeyAction key ) {
            console.setText("");
        }
    }

    /**
     * Holds a whole \#...# code found by toTokens, which newConsoleMessage appends to the current
     * line and carries to the next.
     */
    private class TextColor {
        public String color;

        public TextColor( String color ) {
            this.color = color;
        }
    }
}
