/* Stand-in for com.simsilica.ext.mphys.ShapeFactoryRegistry (not the real library): makes physics shapes for ShapeInfos. */
package com.simsilica.ext.mphys;

import java.io.IOException;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockShape;

/**
 *  Creates the shape of an object from its ShapeInfo.  A rigged model's name
 *  (".gltf", perhaps followed by "?add-ons") gives a RigShape, a ".blocks" name
 *  an MBlockShape with the file's cells and the ShapeInfo's scale, and any other
 *  name a plain MBlockShape that carries only the name.
 */
public class ShapeFactoryRegistry<S extends MBlockShape> {

    @SuppressWarnings("unchecked")
    public S createShape( ShapeInfo info, Mass mass ) {
        String name = info.getShapeName(null);
        String baseName = name.split("\\?")[0];
        if( baseName.endsWith(".gltf") ) {
            return (S)new RigShape(name, new SpatialRigType());
        }
        if( baseName.endsWith(".blocks") ) {
            try {
                return (S)new MBlockShape(name, BlocksFileFormat.loadCellArray(baseName), info.getScale());
            } catch( IOException e ) {
                throw new RuntimeException("Error loading:" + name, e);
            }
        }
        return (S)new MBlockShape(name);
    }
}
