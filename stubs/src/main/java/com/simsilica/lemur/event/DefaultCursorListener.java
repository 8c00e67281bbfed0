/* Stand-in for com.simsilica.lemur.event.DefaultCursorListener (not the real library): no-op listener that reports a press and release in about the same place as a click. */
package com.simsilica.lemur.event;

import com.jme3.scene.Spatial;

public class DefaultCursorListener implements CursorListener {
    private float xDown;
    private float yDown;

    @Override
    public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        if( event.isPressed() ) {
            xDown = event.getX();
            yDown = event.getY();
        } else if( Math.abs(event.getX() - xDown) < 3 && Math.abs(event.getY() - yDown) < 3 ) {
            click(event, target, capture);
        }
    }

    protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }
}
