/* Stand-in for com.simsilica.ext.mphys.ShapeInfo (not the real library): the shape name and scale of an object. */
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

import java.util.Objects;

/**
 *  The shape of an object by name (e.g. "chest.blocks", "<id>.ca", "fab:<id>") and its
 *  scale.  This stand-in keeps the name itself, so the EntityData is not needed to read it.
 */
public class ShapeInfo implements EntityComponent {

    private String shapeName;
    private double scale;

    protected ShapeInfo() {
    }

    public ShapeInfo( String shapeName, double scale ) {
        this.shapeName = shapeName;
        this.scale = scale;
    }

    public String getShapeName( EntityData ed ) {
        return shapeName;
    }

    public double getScale() {
        return scale;
    }

    public String toString( EntityData ed ) {
        return toString();
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ShapeInfo) ) {
            return false;
        }
        ShapeInfo other = (ShapeInfo)o;
        return Objects.equals(shapeName, other.shapeName) && scale == other.scale;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shapeName, scale);
    }

    @Override
    public String toString() {
        return "ShapeInfo[" + shapeName + ", scale=" + scale + "]";
    }
}
