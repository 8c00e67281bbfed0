/*
 * Shell command that writes its argument text back through the shell's echo output, unchanged.
 */
package zenratia.shell;

/**
 *  Prints its arguments.
 */
public class Echo implements ShellCommand {

    public Echo() {
    }

    @Override
    public String[] getHelp() {
        return new String[] { "<text> - Prints the text." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        shell.echo(args);
    }
}
