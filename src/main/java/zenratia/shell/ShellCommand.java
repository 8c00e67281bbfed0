package zenratia.shell;

/**
 *  A command of a CommandShell.
 */
public interface ShellCommand {

    /**
     *  Lines describing the command, shown by "help".
     */
    public String[] getHelp();

    /**
     *  Runs the command with the rest of the line after its name (may be empty).
     *  Throws IllegalArgumentException for bad input.
     */
    public void execute( CommandShell shell, String args );
}
