/*
 * Shell command that prints each command name with its first help line, indenting any further
 * lines beneath.
 */
package zenratia.shell;

import java.util.Map;

/**
 *  Lists the shell's commands with their help lines.
 */
public class Help implements ShellCommand {

    public Help() {
    }

    @Override
    public String[] getHelp() {
        return new String[] { "- Lists the commands." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        for( Map.Entry<String, ShellCommand> e : shell.getCommands().entrySet() ) {
            String[] help = e.getValue().getHelp();
            // A command with no help lines still gets its name printed, followed by an empty
            // description.
            shell.echo(e.getKey() + " " + (help.length > 0 ? help[0] : ""));
            for( int i = 1; i < help.length; i++ ) {
                shell.echo("    " + help[i]);
            }
        }
    }
}
