/* Stand-in for com.simsilica.lemur.anim.Tween (not the real library): a change over a length of time. */
package com.simsilica.lemur.anim;

/**
 *  Sets its target to the state at a time t (seconds from its start).
 */
public interface Tween {

    public double getLength();

    /**
     *  Applies the state at time t, clamped to the length.  Returns true
     *  while t is still before the end.
     */
    public boolean interpolate( double t );
}
