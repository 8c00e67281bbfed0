/* Stand-in for com.simsilica.mworld.ColumnId (not the real library): the id of a column of leaves. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Identifies a column: all leaves at one 32 x 32 x,z location.
 */
public class ColumnId extends GridId {

    public static final Grid GRID = new Grid(LeafId.SIZE, 0, LeafId.SIZE);

    protected ColumnId() {
    }

    public ColumnId( Vec3i column ) {
        super(column);
    }

    public static ColumnId fromWorld( Vec3i world ) {
        return new ColumnId(GRID.worldToCell(world));
    }

    public static ColumnId fromWorld( Vec3d world ) {
        return new ColumnId(GRID.worldToCell(world));
    }

    @Override
    protected Grid getGrid() {
        return GRID;
    }

    public TileId getTileId() {
        return TileId.fromWorld(getWorld(null));
    }
}
