/*
 * Stand-in for com.simsilica.lemur.event.PopupState (not the real library): shows popups over the
 * GUI, each above a full-screen blocker quad (the dark backdrop of a modal popup) that catches
 * clicks outside the popup and, by its click mode, keeps them or closes the popup.
 */
package com.simsilica.lemur.event;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Panel;

import java.util.ArrayList;
import java.util.List;

public class PopupState extends BaseAppState {

    public enum ClickMode { Close, Consume, ConsumeAndClose }

    private static final float BASE_Z = 1500;

    private final Application app;
    private Node guiNode;
    private final List<Entry> popups = new ArrayList<>();

    private class Entry {
        final Spatial popup;
        final Geometry blocker;
        final ClickMode mode;
        final Command<? super PopupState> closeCommand;

        Entry( Spatial popup, ClickMode mode, Command<? super PopupState> closeCommand, ColorRGBA color ) {
            this.popup = popup;
            this.mode = mode;
            this.closeCommand = closeCommand;
            Vector2f size = getGuiSize();
            this.blocker = new Geometry("popupBlocker", new Quad(size.x, size.y));
            blocker.setMaterial(GuiGlobals.getInstance()
                    .createMaterial(color == null ? new ColorRGBA(0, 0, 0, 0) : color, false).getMaterial());
            CursorEventControl.addListenersToSpatial(blocker, new DefaultCursorListener() {
                @Override
                public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
                    event.setConsumed();
                    if( event.isPressed() && Entry.this.mode != ClickMode.Consume ) {
                        closePopup(Entry.this.popup);
                        if( Entry.this.closeCommand != null ) {
                            Entry.this.closeCommand.execute(PopupState.this);
                        }
                    }
                }

                @Override
                public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
                    event.setConsumed();
                }
            });
        }
    }

    public PopupState( Application app ) {
        this.app = app;
    }

    public Node getGuiNode() {
        if( guiNode == null && app instanceof SimpleApplication ) {
            guiNode = ((SimpleApplication)app).getGuiNode();
        }
        return guiNode;
    }

    public void setGuiNode( Node guiNode ) {
        this.guiNode = guiNode;
    }

    /** The screen size in the popup node's own (possibly scaled) units. */
    public Vector2f getGuiSize() {
        Vector3f scale = new Vector3f(1, 1, 1);
        for( Spatial s = getGuiNode(); s != null; s = s.getParent() ) {
            scale.multLocal(s.getLocalScale());
        }
        return new Vector2f(app.getCamera().getWidth() / scale.x, app.getCamera().getHeight() / scale.y);
    }

    /** Moves the panel so that its preferred size (as scaled) is centred on the screen. */
    public void centerInGui( Spatial s ) {
        Vector2f size = getGuiSize();
        Vector3f pref = s instanceof Panel ? ((Panel)s).getPreferredSize().clone() : new Vector3f();
        pref.multLocal(s.getLocalScale());
        Vector3f loc = s.getLocalTranslation();
        s.setLocalTranslation((size.x - pref.x) * 0.5f, (size.y + pref.y) * 0.5f, loc.z);
    }

    public void showModalPopup( Spatial popup ) {
        showPopup(popup, ClickMode.Consume, null, null);
    }

    public void showModalPopup( Spatial popup, ColorRGBA backgroundColor ) {
        showPopup(popup, ClickMode.Consume, null, backgroundColor);
    }

    public void showPopup( Spatial popup ) {
        showPopup(popup, ClickMode.Close, null, null);
    }

    public void showPopup( Spatial popup, ClickMode mode, Command<? super PopupState> closeCommand, ColorRGBA backgroundColor ) {
        closePopup(popup);
        Entry e = new Entry(popup, mode, closeCommand, backgroundColor);
        // Above the topmost popup, even when ones below it have closed
        float z = popups.isEmpty() ? BASE_Z : popups.get(popups.size() - 1).blocker.getLocalTranslation().z + 20;
        popups.add(e);
        e.blocker.setLocalTranslation(0, 0, z);
        Vector3f loc = popup.getLocalTranslation();
        popup.setLocalTranslation(loc.x, loc.y, z + 1);
        getGuiNode().attachChild(e.blocker);
        getGuiNode().attachChild(popup);
    }

    public void closePopup( Spatial popup ) {
        for( Entry e : new ArrayList<>(popups) ) {
            if( e.popup == popup ) {
                popups.remove(e);
                e.blocker.removeFromParent();
                popup.removeFromParent();
            }
        }
    }

    @Override
    public void update( float tpf ) {
        // A popup taken off screen some other way loses its blocker too.
        for( Entry e : new ArrayList<>(popups) ) {
            if( e.popup.getParent() == null ) {
                popups.remove(e);
                e.blocker.removeFromParent();
            }
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
