/* Stand-in for com.simsilica.mblock.MaskUtils (not the real library): block type and side mask bits of a cell value. */
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  A cell value holds the block type in its low 16 bits and a six bit side mask
 *  (see Direction) in bits 16-21.  A set side bit means that face is drawn.  A mask
 *  of 0 is also what a never-masked cell has; the geometry factory then works the
 *  sides out from the neighbours, which gives 0 again for a hidden cell.
 */
public class MaskUtils {

    private static final int TYPE_MASK = 0xffff;
    private static final int SIDE_SHIFT = 16;

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    public static int getSideMask( int value ) {
        return (value >> SIDE_SHIFT) & 0x3f;
    }

    public static int setSideMask( int value, int mask ) {
        return (value & TYPE_MASK) | ((mask & 0x3f) << SIDE_SHIFT);
    }

    /**
     *  Sets the side mask of every non-empty cell from its neighbours.
     */
    public static void calculateSideMasks( CellArray cells ) {
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int value = cells.getCell(x, y, z);
                    if( getType(value) != 0 ) {
                        cells.setCell(x, y, z, setSideMask(value, calculateSideMask(cells, x, y, z)));
                    }
                }
            }
        }
    }

    /**
     *  Returns the sides of the cell that are not covered by a full cube neighbour.
     *  Sides at the edge of the array count as open.
     */
    public static int calculateSideMask( CellArray cells, int x, int y, int z ) {
        int mask = 0;
        for( Direction dir : Direction.values() ) {
            Vec3i d = dir.getVec3i();
            int nx = x + d.x;
            int ny = y + d.y;
            int nz = z + d.z;
            if( nx < 0 || ny < 0 || nz < 0
                || nx >= cells.getSizeX() || ny >= cells.getSizeY() || nz >= cells.getSizeZ() ) {
                mask |= dir.getBitMask();
                continue;
            }
            BlockType neighbour = BlockTypeIndex.get(getType(cells.getCell(nx, ny, nz)));
            if( neighbour == null || !neighbour.isFullCube() ) {
                mask |= dir.getBitMask();
            }
        }
        return mask;
    }
}
