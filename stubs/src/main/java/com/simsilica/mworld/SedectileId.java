/* Stand-in for com.simsilica.mworld.SedectileId (not the real library): the id of a 16 x 16 group of tiles. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Identifies a sedectile: 16 x 16 terrain tiles in x,z.
 */
public class SedectileId extends GridId {

    public static final Grid GRID = new Grid(TileId.SIZE * 16, 0, TileId.SIZE * 16);

    protected SedectileId() {
    }

    public SedectileId( Vec3i cell ) {
        super(cell);
    }

    public static SedectileId fromWorld( Vec3d world ) {
        return new SedectileId(GRID.worldToCell(world));
    }

    @Override
    protected Grid getGrid() {
        return GRID;
    }
}
