/* Stand-in for com.simsilica.lemur.anim.SpatialTweens (not the real library): tweens that attach, detach and move spatials. */
package com.simsilica.lemur.anim;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

/**
 *  Tweens for spatials.
 */
public class SpatialTweens {

    public static Tween attach( Spatial target, Node parent ) {
        return new AbstractTween(0) {
            protected void doInterpolate( double t ) {
                if( target.getParent() != parent ) {
                    parent.attachChild(target);
                }
            }
        };
    }

    public static Tween detach( Spatial target ) {
        return new AbstractTween(0) {
            protected void doInterpolate( double t ) {
                target.removeFromParent();
            }
        };
    }

    public static Tween move( Spatial target, Vector3f from, Vector3f to, double length ) {
        // A null from or to throws NullPointerException here. Lemur's SpatialTweens.move uses the
        // spatial's current location in place of a null end.
        Vector3f start = from.clone();
        Vector3f end = to.clone();
        return new AbstractTween(length) {
            protected void doInterpolate( double t ) {
                target.setLocalTranslation(new Vector3f().interpolateLocal(start, end, (float)t));
            }
        };
    }
}
