/* Stand-in for com.simsilica.lemur.event.CursorListener (not the real library): receives picked cursor events. */
package com.simsilica.lemur.event;

import com.jme3.scene.Spatial;

public interface CursorListener {
    void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture );

    void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture );

    void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture );

    void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture );
}
