/* Stand-in for com.simsilica.lemur.effect.EffectInfo (not the real library): a running effect and its animation. */
package com.simsilica.lemur.effect;

import com.simsilica.lemur.anim.Animation;

/**
 *  A running effect: its name, effect and animation.
 */
public class EffectInfo {

    private String name;
    private Effect<?> effect;
    private Animation animation;

    public EffectInfo( String name, Effect<?> effect, Animation animation ) {
        this.name = name;
        this.effect = effect;
        this.animation = animation;
    }

    public String getName() {
        return name;
    }

    public Effect<?> getEffect() {
        return effect;
    }

    public Animation getAnimation() {
        return animation;
    }
}
