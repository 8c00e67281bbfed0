package zenratia.shell;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs lines of the form "command arguments" with the commands added to it
 *  and sends their output to its output consumer (which may be called from
 *  any thread).
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    /**
     * Sorted by name, so getCommands() returns the commands in alphabetical order.
     */
    private final Map<String, ShellCommand> commands = new TreeMap<>();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Volatile because setOutput() and echo() can run on different threads; by default each line
     * is logged.
     */
    private volatile Consumer<String> output = line -> log.info(line);

    public CommandShell() {
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    public void echo( String line ) {
        output.accept(line);
    }

    public synchronized void addCommand( String name, ShellCommand command ) {
        commands.put(name, command);
    }

    public synchronized Map<String, ShellCommand> getCommands() {
        // A copy, so callers can loop over it without holding the lock.
        return new TreeMap<>(commands);
    }

    /**
     *  Keeps a named value that commands can read with get().
     */
    public synchronized void put( String name, Object value ) {
        values.put(name, value);
    }

    public synchronized Object get( String name ) {
        return values.get(name);
    }

    /**
     *  Runs the line.  Throws IllegalArgumentException for an unknown command.
     */
    public void execute( String line ) {
        line = line.trim();
        if( line.isEmpty() ) {
            return;
        }
        // Only the first space splits: "say   hi there" gives command "say" and arguments "hi
        // there".
        int split = line.indexOf(' ');
        String name = split < 0 ? line : line.substring(0, split);
        String args = split < 0 ? "" : line.substring(split + 1).trim();
        ShellCommand command;
        // The lock covers only the lookup; the command runs outside it, so other threads are not
        // blocked while it runs.
        synchronized( this ) {
            command = commands.get(name);
        }
        if( command == null ) {
            // Names match exactly, so case matters.
            throw new IllegalArgumentException("Unknown command:" + name + "  (try: help)");
        }
        command.execute(this, args);
    }
}
