/* Stand-in for com.simsilica.mworld.CellChangeEvent (not the real library): the changes of one leaf. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.transaction.CellEdit;

import java.io.Serializable;

/**
 *  The changed cells and changed light values of one leaf; edit locations are
 *  relative to the leaf's world location.  Either array may be null.
 */
public class CellChangeEvent implements Serializable {

    private LeafId leafId;
    private CellEdit[] cellChanges;
    private CellEdit[] lightChanges;

    protected CellChangeEvent() {
    }

    public CellChangeEvent( LeafId leafId, CellEdit[] cellChanges, CellEdit[] lightChanges ) {
        this.leafId = leafId;
        this.cellChanges = cellChanges;
        this.lightChanges = lightChanges;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public Vec3i getLeafWorld() {
        return leafId.getWorld(null);
    }

    public CellEdit[] getCellChanges() {
        return cellChanges;
    }

    public CellEdit[] getLightChanges() {
        return lightChanges;
    }
}
