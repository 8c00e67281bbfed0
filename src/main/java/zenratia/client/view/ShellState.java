/*
 * Puts a game-specific command entry on the console while enabled and routes each entered line: a
 * leading "~" goes to the server shell, a leading "/" to the local CommandShell, and anything else
 * to chat. Remote shell output and chat join, message and leave events are printed to the
 * MessageState in distinct colors. initialize builds the local shell from ConnectionState
 * services. onEnable and onDisable swap the console's command entry, the chat listener and the
 * console-toggle input delegate, restoring the previous entry on disable.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shell.ChatWho;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.PassthroughCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the interface to the CommandConsoleState and builds
 *  the client shell.
 *
 */
public class ShellState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ShellState.class);
 
    private GameSessionClientService session;
    /**
     * Saved in onEnable and restored in onDisable, so the console returns to its former behavior.
     */
    private CommandEntry originalCommandEntry;    
    private ChatClientService chatService;
    private ChatObserver chatObserver = new ChatObserver();
    private ShellOutputObserver outputObserver = new ShellOutputObserver();
 
    private CommandShell clientShell = new CommandShell();
 
    public ShellState() {
    }
    
    public CommandShell getClientShell() {
        return clientShell;
    }        
    
    @Override
    protected void initialize( Application app ) {
        // The true flag makes a missing ConnectionState fail here, which the next lookup relies
        // on.
        this.session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        this.chatService = getState(ConnectionState.class).getService(ChatClientService.class);
        session.addGameSessionListener(outputObserver);
  
        // Setup our client shell
        clientShell.setOutput( (line)->getState(MessageState.class).addMessage(line, ColorRGBA.Cyan) );
        clientShell.addCommand("help", new Help());
        clientShell.addCommand("echo", new Echo());
        clientShell.addCommand("who", new ChatWho(chatService));
        
        // Registered locally so "/ping" is handled by forwarding to the server session with its
        // help text.
        clientShell.addCommand("ping", new PassthroughCommand(session, "ping", new String[] {"- Shows stats about this client connection."}) );
        
        // Makes the connection state available to shell commands under the name "connection".
        clientShell.put("connection", getState(ConnectionState.class));
    }

    @Override
    protected void cleanup( Application app ) {
        // Pairs with the listener added in initialize; the chat listener is paired with enable and
        // disable instead.
        session.removeGameSessionListener(outputObserver);
    }
    
    @Override
    protected void onEnable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        this.originalCommandEntry = console.getCommandEntry();
        console.setCommandEntry(new GameCommandEntry());
        chatService.addChatSessionListener(chatObserver);

        // Since we're in charge of the console we also grab the function
        // to open it 
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Binds the chat-console input function to the console's toggleConsole method while this
        // state is enabled.
        inputMapper.addDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");
    }
 
    @Override
    protected void onDisable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");

        chatService.removeChatSessionListener(chatObserver);                    
        // Done last, after the input delegate and chat listener are removed.
        console.setCommandEntry(originalCommandEntry);
    }
    
     
    /**
     *  A custom command entry interperates its own way.  This one
     *  forwards things that start with ~ to the server and 
     *  things that start with / to the local interperater.  Otherwise
     *  it does chat like normal.
     */
    private class GameCommandEntry implements CommandEntry {

        @Override
        public boolean runCommand( String cmd ) {
        
            // An empty line is neither run nor sent to chat.
            if( cmd.length() == 0 ) {
                return false;
            }
            // For example, "~who" sends "who" to the server, "/echo hi" runs "echo hi" locally,
            // and "hello" is sent as a chat message.
            switch( cmd.charAt(0) ) {
                case '~':
                    log.info("remote cmd:" + cmd.substring(1));
                    session.executeShell(cmd.substring(1));
                    return true;
                case '/':
                    log.info("local cmd:" + cmd.substring(1));
                    // Failures in local commands are logged and shown in red instead of reaching
                    // the console.
                    try {
                        clientShell.execute(cmd.substring(1));
                    } catch( Exception e ) {
                        log.error("Error running command:" + cmd, e);
                        getState(MessageState.class).addMessage(e.getMessage(), ColorRGBA.Red);
                    }
                    return true;
                default: 
                    // Otherwise send it to chat
                    chatService.sendMessage(cmd);
                    // Chat lines return false, unlike the two command prefixes.
                    return false;
            }
        }    
    }

    /**
     *  Prints output generted by remote commands to the MessageState.  
     */    
    private class ShellOutputObserver extends DefaultGameSessionListener {
        
        @Override
        public void newConsoleMessage( String msg ) {
            // Remote output is green, unlike local shell output in cyan and local errors in red.
            getState(MessageState.class).addMessage(msg, ColorRGBA.Green);
        }
    }
        
    /**
     *  Prints server-side chat messages to the MessageState.     
     */  
    private class ChatObserver implements ChatSessionListener {

        @Override
        public void playerJoined( int playerId, String userName ) {
            log.info("playerJoined(" + playerId + ", " + userName + ")");
            getState(MessageState.class).addMessage(userName + " has joined.", ColorRGBA.Yellow);
        }
        
        @Override
        public void newMessage( int playerId, String userName, String message ) {
            log.info("newMessage(" + playerId + ", " + userName + ", " + message + ")");
            // Shown as "name>text" in white; joins and leaves use yellow.
            getState(MessageState.class).addMessage(userName + ">" + message, ColorRGBA.White);
        }

        @Override
        public void playerLeft( int playerId, String userName ) {
            log.info("playerLeft(" + playerId + ", " + userName + ")");
            getState(MessageState.class).addMessage(userName + " has left.", ColorRGBA.Yellow);
        }                              
    }      
}
