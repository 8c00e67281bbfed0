/* Stand-in for com.simsilica.lemur.anim.TweenAnimation (not the real library): runs tweens in sequence as an Animation. */
package com.simsilica.lemur.anim;

/**
 *  An Animation that plays the given tweens in sequence.
 */
public class TweenAnimation implements Animation {

    private Tween tween;
    private double time;

    public TweenAnimation( Tween... tweens ) {
        this.tween = tweens.length == 1 ? tweens[0] : Tweens.sequence(tweens);
    }

    @Override
    public boolean animate( double tpf ) {
        time += tpf;
        return tween.interpolate(time);
    }

    @Override
    public void cancel() {
    }
}
