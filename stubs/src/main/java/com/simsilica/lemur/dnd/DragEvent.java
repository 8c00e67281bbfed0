/* Stand-in for com.simsilica.lemur.dnd.DragEvent (not the real library): a drag and drop callback's session, cursor and pick. */
package com.simsilica.lemur.dnd;

import com.jme3.collision.CollisionResult;
import com.jme3.math.Vector2f;
import com.jme3.renderer.ViewPort;

/**
 *  The session, the cursor location and what the cursor hit on the
 *  control's spatial.
 */
public class DragEvent {

    private DragSession session;
    private CollisionResult collision;
    private ViewPort viewPort;
    private Vector2f location;

    public DragEvent( DragSession session, CollisionResult collision, ViewPort viewPort, Vector2f location ) {
        this.session = session;
        this.collision = collision;
        this.viewPort = viewPort;
        this.location = location;
    }

    public DragSession getSession() {
        return session;
    }

    public CollisionResult getCollision() {
        return collision;
    }

    public ViewPort getViewPort() {
        return viewPort;
    }

    public Vector2f getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[location=" + location
                + ", contact=" + (collision == null ? null : collision.getContactPoint()) + ", session=" + session + "]";
    }
}
