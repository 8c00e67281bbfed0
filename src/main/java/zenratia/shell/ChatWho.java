/*
 * Shell command that echoes each player name the chat client service reports, one line per name.
 */
package zenratia.shell;

import com.simsilica.net.client.ChatClientService;

/**
 *  Lists the players in the chat.
 */
public class ChatWho implements ShellCommand {

    private ChatClientService chat;

    public ChatWho( ChatClientService chat ) {
        this.chat = chat;
    }

    @Override
    public String[] getHelp() {
        return new String[] { "- Lists the players online." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        // The argument text is ignored, and an empty name list prints nothing.
        for( String name : chat.getPlayerNames() ) {
            shell.echo(name);
        }
    }
}
