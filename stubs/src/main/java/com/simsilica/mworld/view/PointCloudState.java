/* Stand-in for com.simsilica.mworld.view.PointCloudState (not the real library): the far structure view. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.pc.PointType;

import java.util.function.Function;

/**
 *  Would draw far structures as point clouds; this stand-in draws nothing.  It keeps the world, material factory and
 *  clip distance it is given.
 */
public class PointCloudState extends BaseAppState {

    private World world;
    private Function<PointType, Material> materials;
    private float clipDistance;

    public PointCloudState( World world, Function<PointType, Material> materials ) {
        this.world = world;
        this.materials = materials;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
