/* Stand-in for com.simsilica.lemur.anim.PanelTweens (not the real library): tweens for lemur panels. */
package com.simsilica.lemur.anim;

import com.simsilica.lemur.Panel;

/**
 *  Tweens for panels.
 */
public class PanelTweens {

    public static Tween fade( Panel target, float from, float to, double length ) {
        return new AbstractTween(length) {
            protected void doInterpolate( double t ) {
                target.setAlpha((float)(from + (to - from) * t));
            }
        };
    }
}
