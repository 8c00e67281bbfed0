/* Stand-in for com.simsilica.mworld.tile.Resolution (not the real library): terrain image detail levels. */
package com.simsilica.mworld.tile;

/**
 *  The detail of a terrain image: samples per tile side.
 */
public enum Resolution {
    High(64),
    Low(16);

    private final int size;

    private Resolution( int size ) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
