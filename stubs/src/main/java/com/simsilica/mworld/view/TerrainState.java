/* Stand-in for com.simsilica.mworld.view.TerrainState (not the real library): the mid-distance terrain view. */
package com.simsilica.mworld.view;

import com.jme3.material.Material;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.function.Function;

/**
 *  Would draw the terrain beyond the block world; this stand-in draws nothing and
 *  reports 0 triangles.  It keeps the world and material factory it is given.
 */
public class TerrainState extends AbstractTerrainState {

    private World world;
    private Function<TerrainImageType, Material> materials;
    private VersionedHolder<Integer> triangleCount = new VersionedHolder<>(0);

    public TerrainState( World world, Function<TerrainImageType, Material> materials ) {
        this.world = world;
        this.materials = materials;
    }

    public VersionedReference<Integer> getTriangleCount() {
        return triangleCount.createReference();
    }
}
