/* Stand-in for com.simsilica.lemur.dnd.DragSession (not the real library): the state of one drag. */
package com.simsilica.lemur.dnd;

import com.jme3.scene.Spatial;

import java.util.HashMap;
import java.util.Map;

/**
 *  Values the listeners share during one drag, its status and, once
 *  dropped on a valid target, that target.
 */
public class DragSession {

    private Map<String, Object> values = new HashMap<>();
    private DragStatus status = DragStatus.NoTarget;
    private Spatial dropTarget;

    public void set( String key, Object value ) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get( String key, T defaultValue ) {
        Object result = values.get(key);
        return result == null ? defaultValue : (T)result;
    }

    public void setDragStatus( DragStatus status ) {
        this.status = status;
    }

    public DragStatus getDragStatus() {
        return status;
    }

    protected void setDropTarget( Spatial dropTarget ) {
        this.dropTarget = dropTarget;
    }

    /**
     *  The spatial the item was dropped on, null if it was not dropped on a valid target.
     */
    public Spatial getDropTarget() {
        return dropTarget;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[status=" + status + ", dropTarget=" + dropTarget + ", values=" + values + "]";
    }
}
