/* Stand-in for com.simsilica.lemur.dnd.DragAndDropListener (not the real library): the callbacks of a drag source and drop target. */
package com.simsilica.lemur.dnd;

/**
 *  Callbacks of a DragAndDropControl.  onDragDetected and onDragDone go
 *  to the drag's source; enter, exit, over and drop to the target under
 *  the cursor.
 */
public interface DragAndDropListener {

    /**
     *  Returns the Draggable to move, or null when nothing here can be dragged.
     */
    public Draggable onDragDetected( DragEvent event );

    public void onDragEnter( DragEvent event );

    public void onDragExit( DragEvent event );

    /**
     *  Sets the session's DragStatus for the current cursor location.
     */
    public void onDragOver( DragEvent event );

    public void onDrop( DragEvent event );

    public void onDragDone( DragEvent event );
}
