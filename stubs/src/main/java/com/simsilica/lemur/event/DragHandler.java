/* Stand-in for com.simsilica.lemur.event.DragHandler (not the real library): drags the spatial it is added to with the left mouse button. */
package com.simsilica.lemur.event;

import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

public class DragHandler extends DefaultCursorListener {
    private Vector3f startCursor;
    private Vector3f startLocation;

    @Override
    public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        if( event.getButtonIndex() != 0 ) {
            return;
        }
        if( event.isPressed() ) {
            startCursor = new Vector3f(event.getX(), event.getY(), 0);
            startLocation = target.getLocalTranslation().clone();
            event.setConsumed();
        } else if( startCursor != null ) {
            startCursor = null;
            event.setConsumed();
        }
    }

    @Override
    public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
        if( startCursor == null || capture == null ) {
            return;
        }
        Vector3f delta = new Vector3f(event.getX(), event.getY(), 0).subtractLocal(startCursor);
        if( capture.getParent() != null ) {
            delta.divideLocal(capture.getParent().getWorldScale());
        }
        capture.setLocalTranslation(startLocation.add(delta));
    }
}
