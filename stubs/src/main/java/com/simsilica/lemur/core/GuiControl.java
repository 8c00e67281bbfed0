/*
 * Stand-in for com.simsilica.lemur.core.GuiControl (not the real library): holds a panel's layer
 * stack, works out its preferred size, lays it out when invalid and tracks focus.
 */
package com.simsilica.lemur.core;

import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class GuiControl extends AbstractControl {
    private final List<String> layerOrder;
    private final Map<String, GuiComponent> layers = new HashMap<>();
    private final List<GuiComponent> extras = new ArrayList<>();
    private final List<FocusChangeListener> focusListeners = new ArrayList<>();
    private Vector3f preferredSize;
    private final Vector3f size = new Vector3f();
    private boolean invalid = true;
    private boolean focused;
    private boolean focusable;
    private Consumer<KeyInputEvent> keyHandler;

    public GuiControl( String... layerOrder ) {
        this.layerOrder = new ArrayList<>(Arrays.asList(layerOrder));
    }

    public void addLayers( String... names ) {
        layerOrder.addAll(Arrays.asList(names));
    }

    private List<GuiComponent> stack() {
        List<GuiComponent> result = new ArrayList<>();
        for( String s : layerOrder ) {
            GuiComponent c = layers.get(s);
            if( c != null ) {
                result.add(c);
            }
        }
        result.addAll(extras);
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends GuiComponent> T getComponent( String layer ) {
        return (T)layers.get(layer);
    }

    public <T extends GuiComponent> T setComponent( String layer, T c ) {
        GuiComponent old = layers.remove(layer);
        if( old != null && old.isAttached() ) {
            old.detach(this);
        }
        if( c != null ) {
            layers.put(layer, c);
            if( spatial != null ) {
                c.attach(this);
            }
        }
        invalidate();
        return c;
    }

    public void addComponent( GuiComponent c ) {
        extras.add(c);
        if( spatial != null ) {
            c.attach(this);
        }
        invalidate();
    }

    public void removeComponent( GuiComponent c ) {
        if( extras.remove(c) && c.isAttached() ) {
            c.detach(this);
        }
        invalidate();
    }

    public GuiLayout getLayout() {
        return getComponent("layout");
    }

    public void setLayout( GuiLayout layout ) {
        setComponent("layout", layout);
    }

    @Override
    public void setSpatial( Spatial s ) {
        if( spatial != null ) {
            for( GuiComponent c : stack() ) {
                c.detach(this);
            }
        }
        super.setSpatial(s);
        if( s != null ) {
            for( GuiComponent c : stack() ) {
                c.attach(this);
            }
        }
    }

    public void setPreferredSize( Vector3f pref ) {
        this.preferredSize = pref == null ? null : pref.clone();
        invalidate();
    }

    public Vector3f getPreferredSize() {
        if( preferredSize != null ) {
            return preferredSize.clone();
        }
        Vector3f result = new Vector3f();
        List<GuiComponent> list = stack();
        for( int i = list.size() - 1; i >= 0; i-- ) {
            list.get(i).calculatePreferredSize(result);
        }
        return result;
    }

    /** Returns the preferred size of the layers inside the given one. */
    public Vector3f getPreferredSizeBelow( GuiComponent c ) {
        Vector3f result = new Vector3f();
        List<GuiComponent> list = stack();
        for( int i = list.size() - 1; i >= 0 && list.get(i) != c; i-- ) {
            list.get(i).calculatePreferredSize(result);
        }
        return result;
    }

    public Vector3f getSize() {
        return size;
    }

    public void setSize( Vector3f newSize ) {
        size.set(newSize);
        invalid = false;
        Vector3f pos = new Vector3f();
        Vector3f area = newSize.clone();
        for( GuiComponent c : stack() ) {
            c.reshape(pos, area);
        }
    }

    public void invalidate() {
        invalid = true;
        if( spatial != null && spatial.getParent() != null ) {
            GuiControl parent = spatial.getParent().getControl(GuiControl.class);
            if( parent != null && parent != this ) {
                parent.invalidate();
            }
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
        // A parent's layout resizes its children first; anything left invalid is not laid out by
        // a parent and takes its preferred size.
        if( invalid ) {
            setSize(getPreferredSize());
        }
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    public void addFocusChangeListener( FocusChangeListener l ) {
        focusListeners.add(l);
    }

    public boolean isFocusable() {
        return focusable;
    }

    /** Makes the element take focus when clicked and receive key events while it has it. */
    public void setKeyHandler( Consumer<KeyInputEvent> handler ) {
        this.keyHandler = handler;
        this.focusable = handler != null;
    }

    public Consumer<KeyInputEvent> getKeyHandler() {
        return keyHandler;
    }

    public void focusGained() {
        focused = true;
        FocusChangeEvent e = new FocusChangeEvent(spatial);
        for( FocusChangeListener l : new ArrayList<>(focusListeners) ) {
            l.focusGained(e);
        }
    }

    public void focusLost() {
        focused = false;
        FocusChangeEvent e = new FocusChangeEvent(spatial);
        for( FocusChangeListener l : new ArrayList<>(focusListeners) ) {
            l.focusLost(e);
        }
    }
}
