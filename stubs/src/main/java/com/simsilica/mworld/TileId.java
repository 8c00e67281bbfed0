/* Stand-in for com.simsilica.mworld.TileId (not the real library): the id of a 1024 x 1024 terrain tile. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Identifies a terrain tile: 1024 x 1024 world units in x,z.
 */
public class TileId extends GridId {

    public static final int SIZE = 1024;
    public static final Grid GRID = new Grid(SIZE, 0, SIZE);

    protected TileId() {
    }

    public TileId( Vec3i tile ) {
        super(tile);
    }

    public static TileId fromWorld( Vec3i world ) {
        return new TileId(GRID.worldToCell(world));
    }

    public static TileId fromWorld( Vec3d world ) {
        return new TileId(GRID.worldToCell(world));
    }

    @Override
    protected Grid getGrid() {
        return GRID;
    }
}
