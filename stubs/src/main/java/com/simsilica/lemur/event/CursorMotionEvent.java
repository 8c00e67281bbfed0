/* Stand-in for com.simsilica.lemur.event.CursorMotionEvent (not the real library). */
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

public class CursorMotionEvent extends AbstractCursorEvent {
    public CursorMotionEvent( ViewPort view, Spatial target, float x, float y, CollisionResult collision ) {
        super(view, target, x, y, collision);
    }
}
