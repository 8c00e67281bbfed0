/* Stand-in for com.simsilica.mathd.trans.TransitionBuffer (not the real library): a short history of transitions. */
package com.simsilica.mathd.trans;

import java.util.ArrayDeque;

/**
 *  Keeps the last few transitions added.  This stand-in does not look at the
 *  transitions' times: getTransition() gives the latest one added.
 */
public class TransitionBuffer<T> {

    private final int size;
    private final ArrayDeque<T> buffer = new ArrayDeque<>();

    public TransitionBuffer( int size ) {
        this.size = size;
    }

    public synchronized void addTransition( T transition ) {
        if( buffer.size() >= size ) {
            buffer.removeFirst();
        }
        buffer.addLast(transition);
    }

    public synchronized T getTransition( long time ) {
        return buffer.peekLast();
    }
}
