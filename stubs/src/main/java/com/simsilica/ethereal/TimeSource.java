/* Stand-in for com.simsilica.ethereal.TimeSource (not the real library): a clock. */
package com.simsilica.ethereal;

/**
 *  Gives the current time in nanoseconds.
 */
public interface TimeSource {

    public long getTime();
}
