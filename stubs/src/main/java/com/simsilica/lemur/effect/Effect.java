/* Stand-in for com.simsilica.lemur.effect.Effect (not the real library): creates the animation for a named effect. */
package com.simsilica.lemur.effect;

import com.simsilica.lemur.anim.Animation;

/**
 *  Makes the animation of an effect on a target.  Effects of the same
 *  channel replace each other.
 */
public interface Effect<T> {

    public String getChannel();

    /**
     *  'existing' is the effect still running in the same channel, or null.
     */
    public Animation create( T target, EffectInfo existing );
}
