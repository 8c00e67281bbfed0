/* Stand-in for com.simsilica.mblock.CellUtils (not the real library): copying and measuring cell arrays. */
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  Static helpers for cell arrays.
 */
public class CellUtils {

    /**
     *  Copies a block of xSize * ySize * zSize cells from source at (sx, sy, sz) to target at
     *  (tx, ty, tz).
     */
    public static void copyData( CellArray source, int sx, int sy, int sz,
                                 CellArray target, int tx, int ty, int tz,
                                 int xSize, int ySize, int zSize ) {
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    target.setCell(tx + x, ty + y, tz + z, source.getCell(sx + x, sy + y, sz + z));
                }
            }
        }
    }

    /**
     *  Returns the inclusive {min, max} cell of all cells that hold a block type.  An empty
     *  array gives {0,0,0} for both.
     */
    public static Vec3i[] calculateSize( CellArray cells ) {
        Vec3i min = null;
        Vec3i max = null;
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    if( MaskUtils.getType(cells.getCell(x, y, z)) == 0 ) {
                        continue;
                    }
                    if( min == null ) {
                        min = new Vec3i(x, y, z);
                        max = new Vec3i(x, y, z);
                    } else {
                        min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
                        max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
                    }
                }
            }
        }
        if( min == null ) {
            return new Vec3i[] { new Vec3i(), new Vec3i() };
        }
        return new Vec3i[] { min, max };
    }
}
