/* Stand-in for com.simsilica.mworld.view.TreeState (not the real library): the far tree view. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.mworld.World;

import java.util.function.Function;

/**
 *  Would draw far trees as billboards; this stand-in draws nothing.  It keeps the world, material factory and
 *  clip distance it is given.
 */
public class TreeState extends BaseAppState {

    private World world;
    private Function<String, Material> materials;
    private float clipDistance;

    public TreeState( World world, Function<String, Material> materials ) {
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
