/* Stand-in for com.simsilica.lemur.dnd.DefaultDraggable (not the real library): moves a spatial with the cursor. */
package com.simsilica.lemur.dnd;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;

/**
 *  Moves the spatial by as much as the cursor moved from the start
 *  location, at the spatial's own depth in the view.
 */
public class DefaultDraggable implements Draggable {

    private ViewPort viewPort;
    private Spatial spatial;
    private Vector2f start;
    private Vector3f startWorld;

    public DefaultDraggable( ViewPort viewPort, Spatial spatial, Vector2f start ) {
        this.viewPort = viewPort;
        this.spatial = spatial;
        this.start = start.clone();
        this.startWorld = spatial.getWorldTranslation().clone();
    }

    public Spatial getSpatial() {
        return spatial;
    }

    @Override
    public void setLocation( float x, float y ) {
        Vector3f delta;
        if( viewPort == null || spatial.getQueueBucket() == RenderQueue.Bucket.Gui ) {
            delta = new Vector3f(x - start.x, y - start.y, 0);
        } else {
            Camera cam = viewPort.getCamera();
            float z = cam.getScreenCoordinates(startWorld).z;
            delta = cam.getWorldCoordinates(new Vector2f(x, y), z).subtractLocal(cam.getWorldCoordinates(start, z));
        }
        Vector3f world = startWorld.add(delta);
        if( spatial.getParent() != null ) {
            spatial.setLocalTranslation(spatial.getParent().worldToLocal(world, null));
        } else {
            spatial.setLocalTranslation(world);
        }
    }

    @Override
    public void updateDragStatus( DragStatus status ) {
    }

    @Override
    public void release() {
    }
}
