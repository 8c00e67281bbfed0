/* Stand-in for com.simsilica.lemur.dnd.Draggable (not the real library): the visual that follows the cursor during a drag. */
package com.simsilica.lemur.dnd;

/**
 *  Follows the cursor while dragging and shows the drag status.
 */
public interface Draggable {

    public void setLocation( float x, float y );

    public void updateDragStatus( DragStatus status );

    /**
     *  Called when the drag is over.
     */
    public void release();
}
