/* Stand-in for com.simsilica.mblock.phys.MBlockShape (not the real library): the shape of an object, by name. */
package com.simsilica.mblock.phys;

import com.simsilica.mblock.CellArray;

/**
 *  The shape of a physical object.  This stand-in keeps the shape name it was
 *  built for and, for block models, their cells and scale; it has no collision data.
 */
public class MBlockShape {

    private String shapeName;
    private CellArray cells;
    private double scale = 1;

    public MBlockShape( String shapeName ) {
        this.shapeName = shapeName;
    }

    public MBlockShape( String shapeName, CellArray cells, double scale ) {
        this.shapeName = shapeName;
        this.cells = cells;
        this.scale = scale;
    }

    public String getShapeName() {
        return shapeName;
    }

    /**
     *  Returns the cells of a block model, or null when the shape carries none.
     */
    public CellArray getCells() {
        return cells;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + shapeName + "]";
    }
}
