/*
 * Stand-in for com.simsilica.lemur.focus.FocusManagerState (not the real library): tracks the
 * focused GUI element and hands it the key events (consumed, so they trigger no other mapping)
 * while it is on screen.
 */
package com.simsilica.lemur.focus;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.core.GuiControl;

import java.util.ArrayList;
import java.util.List;

public class FocusManagerState extends BaseAppState implements RawInputListener {
    private Application app;
    private GuiControl focus;

    /** Registers the raw input listener; called early so focused fields see keys before the input mapper. */
    public void register( Application app ) {
        this.app = app;
        app.getInputManager().addRawInputListener(this);
    }

    public void setFocus( Spatial s ) {
        GuiControl gc = s == null ? null : s.getControl(GuiControl.class);
        if( gc == focus ) {
            return;
        }
        GuiControl old = focus;
        focus = gc;
        if( old != null ) {
            old.focusLost();
        }
        if( gc != null ) {
            gc.focusGained();
        }
    }

    private boolean isShowing( Spatial s ) {
        while( s.getParent() != null ) {
            s = s.getParent();
        }
        RenderManager rm = app.getRenderManager();
        List<ViewPort> views = new ArrayList<>(rm.getPreViews());
        views.addAll(rm.getMainViews());
        views.addAll(rm.getPostViews());
        for( ViewPort vp : views ) {
            if( vp.isEnabled() && vp.getScenes().contains(s) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onKeyEvent( KeyInputEvent evt ) {
        if( focus == null ) {
            return;
        }
        if( focus.getSpatial() == null || !isShowing(focus.getSpatial()) ) {
            setFocus(null);
            return;
        }
        if( focus.getKeyHandler() != null ) {
            focus.getKeyHandler().accept(evt);
            evt.setConsumed();
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        app.getInputManager().removeRawInputListener(this);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onJoyAxisEvent( JoyAxisEvent evt ) {
    }

    @Override
    public void onJoyButtonEvent( JoyButtonEvent evt ) {
    }

    @Override
    public void onMouseMotionEvent( MouseMotionEvent evt ) {
    }

    @Override
    public void onMouseButtonEvent( MouseButtonEvent evt ) {
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }
}
