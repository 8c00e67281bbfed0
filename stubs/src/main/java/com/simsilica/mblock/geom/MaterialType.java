/* Stand-in for com.simsilica.mblock.geom.MaterialType (not the real library): a named block material. */
package com.simsilica.mblock.geom;

/**
 *  Names the material that a block's faces use; the name keys the material map of
 *  the geometry factory.
 */
public class MaterialType {

    private final String name;

    public MaterialType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof MaterialType && ((MaterialType)o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "MaterialType[" + name + "]";
    }
}
