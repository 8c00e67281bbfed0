/* Stand-in for com.simsilica.state.CommandEntry (not the real library): what runs a line typed into the CommandConsoleState. */
package com.simsilica.state;

/**
 *  Runs a line typed into the console.
 */
public interface CommandEntry {

    /**
     *  Returns true if the line was taken as a command, false otherwise
     *  (for example plain chat).
     */
    public boolean runCommand( String cmd );
}
