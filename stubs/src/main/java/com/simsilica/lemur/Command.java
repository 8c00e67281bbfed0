/* Stand-in for com.simsilica.lemur.Command (not the real library): something run with a source. */
package com.simsilica.lemur;

public interface Command<S> {
    void execute( S source );
}
