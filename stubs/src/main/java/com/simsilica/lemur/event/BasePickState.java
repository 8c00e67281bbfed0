/*
 * Stand-in for com.simsilica.lemur.event.BasePickState (not the real library): picks the spatial
 * under the mouse cursor in the registered viewports (GUI-bucket scenes by a ray straight down the
 * z axis and by panel areas, others by the camera's ray) and sends enter/exit/move/button events to the nearest
 * CursorEventControl. A pressed spatial captures the cursor until the button is released.
 */
package com.simsilica.lemur.event;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.InputManager;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete in this stub, where it reads raw mouse input itself; in Lemur, BasePickState is
 * abstract and mouse picking comes from its MouseAppState subclass.
 */
public class BasePickState extends BaseAppState implements RawInputListener {
    private final Map<ViewPort, String> roots = new LinkedHashMap<>();
    private InputManager inputManager;
    private Spatial hover;
    private Spatial capture;
    private ViewPort hoverView;
    private CollisionResult hoverCollision;

    public void addCollisionRoot( ViewPort view, String layer ) {
        roots.put(view, layer);
    }

    /** Registers the raw input listener; called early so picking sees mouse events before the input mapper. */
    public void register( Application app ) {
        this.inputManager = app.getInputManager();
        roots.put(app.getGuiViewPort(), "gui");
        inputManager.addRawInputListener(this);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        inputManager.removeRawInputListener(this);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private boolean active() {
        return isEnabled() && inputManager.isCursorVisible();
    }

    private static boolean isGui( Spatial scene ) {
        return scene.getQueueBucket() == RenderQueue.Bucket.Gui;
    }

    private void pick( float x, float y ) {
        hover = null;
        hoverView = null;
        hoverCollision = null;
        List<ViewPort> order = new ArrayList<>();
        List<ViewPort> views = new ArrayList<>(roots.keySet());
        for( int i = views.size() - 1; i >= 0; i-- ) {
            if( views.get(i).getScenes().stream().anyMatch(BasePickState::isGui) ) {
                order.add(views.get(i));
            }
        }
        for( ViewPort v : views ) {
            if( !order.contains(v) ) {
                order.add(v);
            }
        }
        for( ViewPort view : order ) {
            if( !view.isEnabled() ) {
                continue;
            }
            for( Spatial scene : view.getScenes() ) {
                if( isGui(scene) ) {
                    if( pickGui(view, scene, x, y) ) {
                        return;
                    }
                    continue;
                }
                Camera cam = view.getCamera();
                Vector3f origin = cam.getWorldCoordinates(new Vector2f(x, y), 0);
                Vector3f far = cam.getWorldCoordinates(new Vector2f(x, y), 1);
                CollisionResults results = new CollisionResults();
                scene.collideWith(new Ray(origin, far.subtractLocal(origin).normalizeLocal()), results);
                for( CollisionResult r : results ) {
                    Spatial s = listenerOf(r.getGeometry());
                    if( s != null ) {
                        hover = s;
                        hoverView = view;
                        hoverCollision = r;
                        return;
                    }
                }
            }
        }
    }

    private static Spatial listenerOf( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            if( s.getControl(CursorEventControl.class) != null ) {
                return s;
            }
        }
        return null;
    }

    /**
     * In a GUI scene the frontmost (highest z) of the geometries under the cursor and the panels
     * whose area holds the cursor wins, so a panel is hit also where it draws nothing.
     */
    private boolean pickGui( ViewPort view, Spatial scene, float x, float y ) {
        CollisionResults results = new CollisionResults();
        scene.collideWith(new Ray(new Vector3f(x, y, 100000), new Vector3f(0, 0, -1)), results);
        float bestZ = Float.NEGATIVE_INFINITY;
        for( CollisionResult r : results ) {
            Spatial s = listenerOf(r.getGeometry());
            if( s != null ) {
                hover = s;
                hoverCollision = r;
                bestZ = r.getContactPoint().z;
                break;
            }
        }
        List<Spatial> panels = new ArrayList<>();
        collectPanels(scene, x, y, panels);
        for( Spatial p : panels ) {
            float z = p.getWorldTranslation().z;
            if( z >= bestZ ) {
                bestZ = z;
                hover = p;
                hoverCollision = null;
            }
        }
        if( hover != null ) {
            hoverView = view;
            return true;
        }
        return false;
    }

    private static void collectPanels( Spatial s, float x, float y, List<Spatial> result ) {
        if( s.getCullHint() == Spatial.CullHint.Always ) {
            return;
        }
        GuiControl gc = s.getControl(GuiControl.class);
        if( gc != null && s.getControl(CursorEventControl.class) != null ) {
            Vector3f pos = s.getWorldTranslation();
            Vector3f scale = s.getWorldScale();
            Vector3f size = gc.getSize();
            if( x >= pos.x && x <= pos.x + size.x * scale.x && y <= pos.y && y >= pos.y - size.y * scale.y ) {
                result.add(s);
            }
        }
        if( s instanceof com.jme3.scene.Node ) {
            for( Spatial child : ((com.jme3.scene.Node)s).getChildren() ) {
                collectPanels(child, x, y, result);
            }
        }
    }

    @Override
    public void onMouseMotionEvent( MouseMotionEvent evt ) {
        if( !active() ) {
            return;
        }
        Spatial last = hover;
        pick(evt.getX(), evt.getY());
        boolean consumed = false;
        if( last != hover ) {
            if( last != null ) {
                CursorMotionEvent e = new CursorMotionEvent(hoverView, last, evt.getX(), evt.getY(), null);
                last.getControl(CursorEventControl.class).mouseExited(e, last, capture);
            }
            if( hover != null ) {
                CursorMotionEvent e = new CursorMotionEvent(hoverView, hover, evt.getX(), evt.getY(), hoverCollision);
                hover.getControl(CursorEventControl.class).mouseEntered(e, hover, capture);
                consumed |= e.isConsumed();
            }
        }
        Spatial receiver = capture != null ? capture : hover;
        if( receiver != null && receiver.getControl(CursorEventControl.class) != null ) {
            CursorMotionEvent e = new CursorMotionEvent(hoverView, hover, evt.getX(), evt.getY(),
                                                        receiver == hover ? hoverCollision : null);
            receiver.getControl(CursorEventControl.class).mouseMoved(e, hover, capture);
            consumed |= e.isConsumed();
        }
        if( consumed ) {
            evt.setConsumed();
        }
    }

    @Override
    public void onMouseButtonEvent( MouseButtonEvent evt ) {
        if( !active() ) {
            return;
        }
        pick(evt.getX(), evt.getY());
        Spatial receiver = evt.isPressed() || capture == null ? hover : capture;
        if( evt.isPressed() && hover != null ) {
            capture = hover;
        }
        if( evt.isPressed() ) {
            // A press anywhere else than on a text field takes the keyboard from the focused one.
            GuiControl gc = focusable(hover);
            GuiGlobals.getInstance().requestFocus(gc == null ? null : gc.getSpatial());
        }
        if( receiver != null && receiver.getControl(CursorEventControl.class) != null ) {
            CursorButtonEvent e = new CursorButtonEvent(evt.getButtonIndex(), evt.isPressed(), hoverView, hover,
                                                        evt.getX(), evt.getY(), hoverCollision);
            receiver.getControl(CursorEventControl.class).mouseButtonEvent(e, hover, capture);
            if( e.isConsumed() ) {
                evt.setConsumed();
            }
        }
        if( evt.isReleased() ) {
            capture = null;
        }
    }

    private static GuiControl focusable( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            GuiControl gc = s.getControl(GuiControl.class);
            if( gc != null && gc.isFocusable() ) {
                return gc;
            }
        }
        return null;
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
    public void onKeyEvent( KeyInputEvent evt ) {
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }
}
