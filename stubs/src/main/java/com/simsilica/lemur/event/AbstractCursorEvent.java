/* Stand-in for com.simsilica.lemur.event.AbstractCursorEvent (not the real library): where a cursor event happened and what it hit. */
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

public abstract class AbstractCursorEvent {
    private final ViewPort view;
    private final Spatial target;
    private final float x;
    private final float y;
    private final CollisionResult collision;
    private boolean consumed;

    protected AbstractCursorEvent( ViewPort view, Spatial target, float x, float y, CollisionResult collision ) {
        this.view = view;
        this.target = target;
        this.x = x;
        this.y = y;
        this.collision = collision;
    }

    public ViewPort getViewPort() {
        return view;
    }

    public Spatial getTarget() {
        return target;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public CollisionResult getCollision() {
        return collision;
    }

    public void setConsumed() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
