/* Stand-in for com.simsilica.mworld.view.FarTerrainState (not the real library): the far terrain view and map textures. */
package com.simsilica.mworld.view;

import com.jme3.material.Material;
import com.jme3.texture.Texture;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.function.Function;

/**
 *  Would draw the far terrain; this stand-in draws nothing, reports 0 triangles and
 *  gives plain one-colour map textures (green ground, clear fluid).  It keeps the
 *  world and material factory it is given.
 */
public class FarTerrainState extends AbstractTerrainState {

    private World world;
    private Function<TerrainImageType, Material> materials;
    private VersionedHolder<Integer> terrainTriangleCount = new VersionedHolder<>(0);
    private VersionedHolder<Integer> fluidTriangleCount = new VersionedHolder<>(0);
    private Texture terrainTexture = solidTexture(60, 120, 50, 255);
    private Texture fluidTexture = solidTexture(0, 0, 0, 0);

    public FarTerrainState( World world, Function<TerrainImageType, Material> materials ) {
        this.world = world;
        this.materials = materials;
    }

    public VersionedReference<Integer> getTerrainTriangleCount() {
        return terrainTriangleCount.createReference();
    }

    public VersionedReference<Integer> getFluidTriangleCount() {
        return fluidTriangleCount.createReference();
    }

    public Texture getFarTerrainTexture() {
        return terrainTexture;
    }

    public Texture getFarFluidTexture() {
        return fluidTexture;
    }

    public Texture getNearTerrainTexture() {
        return terrainTexture;
    }

    public Texture getNearFluidTexture() {
        return fluidTexture;
    }
}
