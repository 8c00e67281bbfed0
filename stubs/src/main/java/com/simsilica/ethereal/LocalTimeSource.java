/* Stand-in for com.simsilica.ethereal.LocalTimeSource (not the real library): the local nano clock. */
package com.simsilica.ethereal;

/**
 *  The local nano clock moved by an offset and held back by a drop (both in
 *  nanoseconds), so that the time shown lags a little behind the newest state.
 */
public class LocalTimeSource implements TimeSource {

    private volatile long offset;
    private volatile long drop;

    public LocalTimeSource() {
    }

    public LocalTimeSource( long drop ) {
        this.drop = drop;
    }

    public void setOffset( long offset ) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public void setDrop( long drop ) {
        this.drop = drop;
    }

    public long getDrop() {
        return drop;
    }

    @Override
    public long getTime() {
        return System.nanoTime() + offset - drop;
    }
}
