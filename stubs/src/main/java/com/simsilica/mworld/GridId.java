/* Part of the stand-in for com.simsilica.mworld ids (not the real library): shared code of LeafId, ColumnId, TileId and SedectileId. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  An id that is the cell of one grid.
 */
abstract class GridId implements Serializable {

    private int x;
    private int y;
    private int z;

    protected GridId() {
    }

    protected GridId( Vec3i cell ) {
        this.x = cell.x;
        this.y = cell.y;
        this.z = cell.z;
    }

    protected abstract Grid getGrid();

    /**
     *  The location of the cell in its grid.
     */
    public Vec3i getLocation() {
        return new Vec3i(x, y, z);
    }

    /**
     *  The world location of the cell's lowest corner.
     */
    public Vec3i getWorld( Vec3i store ) {
        Vec3i result = getGrid().cellToWorld(x, y, z);
        return store == null ? result : store.set(result);
    }

    public long getId() {
        return getGrid().cellToId(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        GridId other = (GridId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + y + ", " + z + "]";
    }
}
