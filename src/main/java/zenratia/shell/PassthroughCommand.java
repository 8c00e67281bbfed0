package zenratia.shell;

import zenratia.net.client.GameSessionClientService;

/**
 *  Runs the command on the server's shell of this connection; the output
 *  comes back through the game session.
 */
public class PassthroughCommand implements ShellCommand {

    private GameSessionClientService session;
    private String command;
    private String[] help;

    /**
     * The help array is kept as given and returned as is by getHelp().
     */
    public PassthroughCommand( GameSessionClientService session, String command, String[] help ) {
        this.session = session;
        this.command = command;
        this.help = help;
    }

    @Override
    public String[] getHelp() {
        return help;
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        // With empty args the bare command is sent, so no trailing space is added; otherwise the
        // command and args are joined by one space.
        session.executeShell(args.isEmpty() ? command : command + " " + args);
    }
}
