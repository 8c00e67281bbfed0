/* Stand-in for com.simsilica.mworld.view.MaterialFactories (not the real library): base materials of far world views. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.simsilica.mworld.tile.pc.PointType;

import java.util.function.Function;

/**
 *  Makes the base materials of tree billboards and point clouds.
 */
public class MaterialFactories {

    /**
     *  Lighting materials with material colours; the atlas name is not loaded by this stand-in.
     */
    public static Function<String, Material> treeBillboardMaterial( Application app ) {
        return atlasName -> {
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
            mat.setBoolean("UseMaterialColors", true);
            return mat;
        };
    }

    /**
     *  Unshaded materials (the caller sets the ColorMap).
     */
    public static Function<PointType, Material> pointCloudMaterial( Application app ) {
        return type -> new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
    }
}
