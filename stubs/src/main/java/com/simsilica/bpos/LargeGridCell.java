/* Stand-in for com.simsilica.bpos.LargeGridCell (not the real library): the large-object grid cell of an entity. */
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 *  The id of the large-object grid cell that an entity is in.
 */
public class LargeGridCell implements EntityComponent {

    private long cellId;

    protected LargeGridCell() {
    }

    public LargeGridCell( long cellId ) {
        this.cellId = cellId;
    }

    @Override
    public String toString() {
        return "LargeGridCell[" + cellId + "]";
    }
}
