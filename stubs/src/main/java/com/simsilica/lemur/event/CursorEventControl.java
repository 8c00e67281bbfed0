/* Stand-in for com.simsilica.lemur.event.CursorEventControl (not the real library): the cursor listeners of a spatial. */
package com.simsilica.lemur.event;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CursorEventControl extends AbstractControl {
    private final List<CursorListener> listeners = new CopyOnWriteArrayList<>();

    public CursorEventControl( CursorListener... listeners ) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public static void addListenersToSpatial( Spatial s, CursorListener... listeners ) {
        CursorEventControl c = s.getControl(CursorEventControl.class);
        if( c == null ) {
            s.addControl(new CursorEventControl(listeners));
        } else {
            c.listeners.addAll(Arrays.asList(listeners));
        }
    }

    public static void removeListenersFromSpatial( Spatial s, CursorListener... listeners ) {
        CursorEventControl c = s.getControl(CursorEventControl.class);
        if( c != null ) {
            c.listeners.removeAll(Arrays.asList(listeners));
        }
    }

    public void mouseButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : listeners ) {
            l.cursorButtonEvent(event, target, capture);
        }
    }

    public void mouseEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : listeners ) {
            l.cursorEntered(event, target, capture);
        }
    }

    public void mouseExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : listeners ) {
            l.cursorExited(event, target, capture);
        }
    }

    public void mouseMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : listeners ) {
            l.cursorMoved(event, target, capture);
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
