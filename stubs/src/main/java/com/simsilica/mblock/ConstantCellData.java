/* Stand-in for com.simsilica.mblock.ConstantCellData (not the real library): the same value for every cell. */
package com.simsilica.mblock;

/**
 *  Returns one value for every cell, for example full light for previews.
 */
public class ConstantCellData implements CellData {

    private int value;

    public ConstantCellData( int value ) {
        this.value = value;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return value;
    }

    @Override
    public void setCell( int x, int y, int z, int value ) {
        throw new UnsupportedOperationException("Constant cell data cannot be set");
    }
}
