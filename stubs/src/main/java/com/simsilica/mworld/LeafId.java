/* Stand-in for com.simsilica.mworld.LeafId (not the real library): the id of a 32x32x32 block of cells. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Identifies a leaf: a 32 x 32 x 32 cell part of the world.
 */
public class LeafId extends GridId {

    public static final int SIZE = 32;
    public static final Grid GRID = new Grid(SIZE);

    protected LeafId() {
    }

    public LeafId( Vec3i leaf ) {
        super(leaf);
    }

    public static LeafId fromWorld( Vec3i world ) {
        return new LeafId(GRID.worldToCell(world));
    }

    public static LeafId fromWorld( Vec3d world ) {
        return new LeafId(GRID.worldToCell(world));
    }

    @Override
    protected Grid getGrid() {
        return GRID;
    }

    public ColumnId getColumnId() {
        return ColumnId.fromWorld(getWorld(null));
    }
}
