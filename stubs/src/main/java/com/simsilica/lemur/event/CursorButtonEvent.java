/* Stand-in for com.simsilica.lemur.event.CursorButtonEvent (not the real library). */
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

/**
 * Lacks isReleased(), which Lemur's class offers as the opposite of isPressed().
 */
public class CursorButtonEvent extends AbstractCursorEvent {
    private final int buttonIndex;
    private final boolean pressed;

    public CursorButtonEvent( int buttonIndex, boolean pressed, ViewPort view, Spatial target, float x, float y, CollisionResult collision ) {
        super(view, target, x, y, collision);
        this.buttonIndex = buttonIndex;
        this.pressed = pressed;
    }

    public int getButtonIndex() {
        return buttonIndex;
    }

    public boolean isPressed() {
        return pressed;
    }

}
