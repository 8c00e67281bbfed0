/* Stand-in for com.simsilica.ext.mphys.ShapeFactoryRegistry (not the real library): makes physics shapes for ShapeInfos. */
package com.simsilica.ext.mphys;

import com.simsilica.mblock.phys.MBlockShape;

/**
 *  Creates the shape of an object from its ShapeInfo.  This stand-in makes a plain
 *  MBlockShape that carries the shape name.
 */
public class ShapeFactoryRegistry<S extends MBlockShape> {

    @SuppressWarnings("unchecked")
    public S createShape( ShapeInfo info, Mass mass ) {
        return (S)new MBlockShape(info.getShapeName(null));
    }
}
