/* Stand-in for com.simsilica.mathd.Grid (not the real library): a regular grid of cells in world space. */
package com.simsilica.mathd;

/**
 *  Splits world space into cells of a fixed size per axis.  A size of 0 on an axis
 *  keeps that axis in a single cell.
 */
public class Grid {

    private final Vec3i spacing;

    public Grid( int spacing ) {
        this(spacing, spacing, spacing);
    }

    public Grid( int x, int y, int z ) {
        this.spacing = new Vec3i(x, y, z);
    }

    public Vec3i getSpacing() {
        return spacing;
    }

    private static int toCell( double v, int size ) {
        return size == 0 ? 0 : (int)Math.floor(v / size);
    }

    public Vec3i worldToCell( double x, double y, double z ) {
        return new Vec3i(toCell(x, spacing.x), toCell(y, spacing.y), toCell(z, spacing.z));
    }

    public Vec3i worldToCell( Vec3d world ) {
        return worldToCell(world.x, world.y, world.z);
    }

    public Vec3i worldToCell( Vec3i world ) {
        return worldToCell(world.x, world.y, world.z);
    }

    public Vec3i cellToWorld( Vec3i cell ) {
        return cellToWorld(cell.x, cell.y, cell.z);
    }

    public Vec3i cellToWorld( int x, int y, int z ) {
        return new Vec3i(x * spacing.x, y * spacing.y, z * spacing.z);
    }

    /**
     *  Packs a cell location into one id: 21 bits per axis, signed.
     */
    public long cellToId( int x, int y, int z ) {
        long mask = 0x1fffffL;
        return ((x & mask) << 42) | ((y & mask) << 21) | (z & mask);
    }

    public long cellToId( Vec3i cell ) {
        return cellToId(cell.x, cell.y, cell.z);
    }

    public long worldToId( Vec3d world ) {
        return cellToId(worldToCell(world));
    }

    public Vec3i idToCell( long id ) {
        return new Vec3i((int)(id << 1 >> 43), (int)(id << 22 >> 43), (int)(id << 43 >> 43));
    }

    @Override
    public String toString() {
        return "Grid[" + spacing + "]";
    }
}
