/* Stand-in for com.simsilica.mblock.BlockName (not the real library): a block's base material name and shape name. */
package com.simsilica.mblock;

import java.io.Serializable;
import java.util.Objects;

/**
 *  Names a block type by its base (e.g. "dirt") and its shape (e.g. "cube").
 */
public class BlockName implements Serializable {

    private String base;
    private String shape;

    protected BlockName() {
    }

    public BlockName( String base, String shape ) {
        this.base = base;
        this.shape = shape;
    }

    public String getBase() {
        return base;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(base, other.base) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape);
    }

    @Override
    public String toString() {
        return base + ":" + shape;
    }
}
