/* Stand-in for com.simsilica.mblock.CellData (not the real library): readable and writable cell values. */
package com.simsilica.mblock;

/**
 *  A source of int cell values addressed by x, y, z.
 */
public interface CellData {

    public int getCell( int x, int y, int z );

    public void setCell( int x, int y, int z, int value );
}
