/* Stand-in for com.simsilica.mworld.World (not the real library): the interface of the block world. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.List;

/**
 *  The block world as the client sees it.  Leaves are 32 x 32 x 32 cell arrays at a
 *  LeafId (cell (0,0,0) at the leaf's world location).
 */
public interface World {

    /**
     *  The cell values (block type and side mask, see MaskUtils) of the leaf.
     */
    public CellArray getLeaf( LeafId leafId );

    /**
     *  The light values (see LightUtils) of the leaf's cells.
     */
    public CellArray getLight( LeafId leafId );

    /**
     *  The fluid levels of the leaf's cells (0 = none).
     */
    public CellArray getFluid( LeafId leafId );

    /**
     *  Heights (ground or fluid) sampled on a size x size grid over the tile, x-major,
     *  where size is resolution.getSize().
     */
    public float[] getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution );

    /**
     *  The positions of the trees in the tile; a null resolution means all of them.
     */
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution );

    /**
     *  The value of the cell that contains the world location.
     */
    public int getWorldCell( Vec3d world );

    /**
     *  The light value (see LightUtils) of the cell at the world location.
     */
    public int getWorldLight( Vec3i world );

    public void addCellChangeListener( CellChangeListener listener );

    public void removeCellChangeListener( CellChangeListener listener );
}
