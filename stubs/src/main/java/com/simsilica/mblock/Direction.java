/* Stand-in for com.simsilica.mblock.Direction (not the real library): the six cell sides. */
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  The six sides of a cell.  Each has one bit in a side mask: North 1, South 2, East 4,
 *  West 8, Up 16, Down 32.
 */
public enum Direction {
    North(0, 0, -1),
    South(0, 0, 1),
    East(1, 0, 0),
    West(-1, 0, 0),
    Up(0, 1, 0),
    Down(0, -1, 0);

    private final Vec3i dir;

    private Direction( int x, int y, int z ) {
        this.dir = new Vec3i(x, y, z);
    }

    public int getBitMask() {
        return 1 << ordinal();
    }

    public Vec3i getVec3i() {
        return dir;
    }
}
