/* Stand-in for com.simsilica.mblock.CellArray (not the real library): a 3-D grid of int cells. */
package com.simsilica.mblock;

import java.io.Serializable;
import java.util.Arrays;

/**
 *  A fixed size x, y, z grid of int cell values, stored x-major.
 */
public class CellArray implements CellData, Cloneable, Serializable {

    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int[] cells;

    protected CellArray() {
    }

    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    private int index( int x, int y, int z ) {
        return (x * sizeY + y) * sizeZ + z;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    @Override
    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    public void clear() {
        clear(0);
    }

    public void clear( int value ) {
        Arrays.fill(cells, value);
    }

    /**
     *  Copies the size and values of the other array into this one.
     */
    public void set( CellArray other ) {
        this.sizeX = other.sizeX;
        this.sizeY = other.sizeY;
        this.sizeZ = other.sizeZ;
        this.cells = other.cells.clone();
    }

    @Override
    public CellArray clone() {
        CellArray result = new CellArray();
        result.set(this);
        return result;
    }

    @Override
    public String toString() {
        return "CellArray[" + sizeX + ", " + sizeY + ", " + sizeZ + "]";
    }
}
