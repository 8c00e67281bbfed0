/* Stand-in for com.simsilica.mblock.phys.MBlockShape (not the real library): the shape of an object, by name. */
package com.simsilica.mblock.phys;

/**
 *  The shape of a physical object.  This stand-in only keeps the shape name it was
 *  built for; it has no collision data.
 */
public class MBlockShape {

    private String shapeName;

    public MBlockShape( String shapeName ) {
        this.shapeName = shapeName;
    }

    public String getShapeName() {
        return shapeName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + shapeName + "]";
    }
}
