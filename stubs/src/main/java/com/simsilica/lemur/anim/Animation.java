/* Stand-in for com.simsilica.lemur.anim.Animation (not the real library): something run each frame by AnimationState. */
package com.simsilica.lemur.anim;

/**
 *  An animation advanced each frame by AnimationState.
 */
public interface Animation {

    /**
     *  Advances by tpf seconds; returns false once finished.
     */
    public boolean animate( double tpf );

    public void cancel();
}
