/* Stand-in for com.simsilica.lemur.effect.AbstractEffect (not the real library): an effect bound to a channel. */
package com.simsilica.lemur.effect;

/**
 *  Base effect that keeps its channel name.
 */
public abstract class AbstractEffect<T> implements Effect<T> {

    private String channel;

    protected AbstractEffect( String channel ) {
        this.channel = channel;
    }

    @Override
    public String getChannel() {
        return channel;
    }
}
