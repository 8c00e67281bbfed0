/* Stand-in for com.simsilica.lemur.dnd.DragAndDropControl (not the real library): drag source and drop target on a spatial,
 * driven by lemur cursor events. */
package com.simsilica.lemur.dnd;

import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;

/**
 *  Makes its spatial a drag source and a drop target.  Pressing a button on
 *  the spatial and moving the cursor a few pixels starts a drag: the
 *  listener's onDragDetected() gives the Draggable.  While dragging, the
 *  DragAndDropControl under the cursor gets enter/over/exit, and on release
 *  onDrop() if it said ValidTarget; the source then gets onDragDone().
 */
public class DragAndDropControl extends AbstractControl {

    private static final float DRAG_THRESHOLD = 3;

    private DragAndDropListener listener;
    private CursorHandler cursorHandler = new CursorHandler();

    public DragAndDropControl( DragAndDropListener listener ) {
        this.listener = listener;
    }

    public DragAndDropListener getListener() {
        return listener;
    }

    @Override
    public void setSpatial( Spatial s ) {
        if( getSpatial() != null ) {
            CursorEventControl.removeListenersFromSpatial(getSpatial(), cursorHandler);
        }
        super.setSpatial(s);
        if( s != null ) {
            CursorEventControl.addListenersToSpatial(s, cursorHandler);
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    protected static DragAndDropControl findControl( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            DragAndDropControl c = s.getControl(DragAndDropControl.class);
            if( c != null ) {
                return c;
            }
        }
        return null;
    }

    /**
     *  What the cursor hits on the given spatial, picked like lemur's pick state does.
     */
    protected static CollisionResult pick( ViewPort view, Spatial s, float x, float y ) {
        Ray ray;
        if( view == null || s.getQueueBucket() == RenderQueue.Bucket.Gui ) {
            ray = new Ray(new Vector3f(x, y, 10000), new Vector3f(0, 0, -1));
        } else {
            Camera cam = view.getCamera();
            Vector3f origin = cam.getWorldCoordinates(new Vector2f(x, y), 0);
            Vector3f far = cam.getWorldCoordinates(new Vector2f(x, y), 1);
            ray = new Ray(origin, far.subtractLocal(origin).normalizeLocal());
        }
        CollisionResults results = new CollisionResults();
        s.collideWith(ray, results);
        return results.size() == 0 ? null : results.getClosestCollision();
    }

    private class CursorHandler extends DefaultCursorListener {
        private Vector2f down;
        private ViewPort view;
        private CollisionResult downCollision;
        private DragSession session;
        private Draggable draggable;
        private DragAndDropControl target;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial spatial, Spatial capture ) {
            if( event.isPressed() ) {
                if( session == null ) {
                    down = new Vector2f(event.getX(), event.getY());
                    view = event.getViewPort();
                    downCollision = event.getCollision();
                }
                return;
            }
            down = null;
            if( session == null ) {
                return;
            }
            event.setConsumed();
            move(event.getX(), event.getY(), event.getTarget());
            if( target != null ) {
                DragEvent e = targetEvent(target, event.getX(), event.getY());
                if( session.getDragStatus() == DragStatus.ValidTarget ) {
                    target.listener.onDrop(e);
                    if( session.getDragStatus() == DragStatus.ValidTarget ) {
                        session.setDropTarget(target.getSpatial());
                    }
                }
                target.listener.onDragExit(e);
            }
            listener.onDragDone(new DragEvent(session, downCollision, view, new Vector2f(event.getX(), event.getY())));
            draggable.release();
            session = null;
            draggable = null;
            target = null;
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial spatial, Spatial capture ) {
            if( session == null ) {
                if( down == null || down.distance(new Vector2f(event.getX(), event.getY())) < DRAG_THRESHOLD ) {
                    return;
                }
                DragSession s = new DragSession();
                Vector2f loc = new Vector2f(event.getX(), event.getY());
                draggable = listener.onDragDetected(new DragEvent(s, downCollision, view, loc));
                down = null;
                if( draggable == null ) {
                    return;
                }
                session = s;
            }
            event.setConsumed();
            move(event.getX(), event.getY(), event.getTarget());
        }

        private DragEvent targetEvent( DragAndDropControl c, float x, float y ) {
            return new DragEvent(session, pick(view, c.getSpatial(), x, y), view, new Vector2f(x, y));
        }

        private void move( float x, float y, Spatial hover ) {
            draggable.setLocation(x, y);
            DragAndDropControl next = findControl(hover);
            if( next != null && pick(view, next.getSpatial(), x, y) == null ) {
                next = null;
            }
            if( next != target ) {
                if( target != null ) {
                    target.listener.onDragExit(targetEvent(target, x, y));
                }
                target = next;
                if( target != null ) {
                    target.listener.onDragEnter(targetEvent(target, x, y));
                }
            }
            if( target != null ) {
                target.listener.onDragOver(targetEvent(target, x, y));
            } else {
                session.setDragStatus(DragStatus.NoTarget);
            }
            draggable.updateDragStatus(session.getDragStatus());
        }
    }
}
