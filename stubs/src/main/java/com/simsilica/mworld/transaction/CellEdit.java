/* Stand-in for com.simsilica.mworld.transaction.CellEdit (not the real library): one changed cell of a leaf. */
package com.simsilica.mworld.transaction;

import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  A change of one cell: its location relative to its leaf and its new value.
 */
public class CellEdit implements Serializable {

    private Vec3i cellLocation;
    private int value;

    protected CellEdit() {
    }

    public CellEdit( Vec3i cellLocation, int value ) {
        this.cellLocation = cellLocation;
        this.value = value;
    }

    public Vec3i getCellLocation() {
        return cellLocation;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CellEdit[" + cellLocation + "=" + value + "]";
    }
}
