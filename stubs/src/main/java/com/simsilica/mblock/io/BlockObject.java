/* Stand-in for com.simsilica.mblock.io.BlockObject (not the real library): the cells and lights of a .blocks file. */
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

/**
 *  A block object: its cell values and the light values of those cells.
 */
public class BlockObject {
    public CellArray cells;
    public CellArray lights;

    public BlockObject( CellArray cells, CellArray lights ) {
        this.cells = cells;
        this.lights = lights;
    }
}
