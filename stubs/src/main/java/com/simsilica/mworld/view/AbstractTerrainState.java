/* Part of the stand-in for com.simsilica.mworld.view terrain states (not the real library): their shared settings. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  The mesh settings shown in the debug panel.  The stand-in terrain states keep them
 *  and draw nothing.
 */
public abstract class AbstractTerrainState extends BaseAppState {

    private boolean wireframe;
    private int radials = 360;
    private double minStep = 1;
    private double growth = 1;
    private float horizontalLimit = 0.01f;
    private float verticalLimit = 0.01f;

    public boolean isWireframe() {
        return wireframe;
    }

    public void setWireframe( boolean wireframe ) {
        this.wireframe = wireframe;
    }

    public int getRadials() {
        return radials;
    }

    public void setRadials( int radials ) {
        this.radials = radials;
    }

    public double getMinStep() {
        return minStep;
    }

    public void setMinStep( double minStep ) {
        this.minStep = minStep;
    }

    public double getGrowth() {
        return growth;
    }

    public void setGrowth( double growth ) {
        this.growth = growth;
    }

    public float getHorizontalLimit() {
        return horizontalLimit;
    }

    public void setHorizontalLimit( float horizontalLimit ) {
        this.horizontalLimit = horizontalLimit;
    }

    public float getVerticalLimit() {
        return verticalLimit;
    }

    public void setVerticalLimit( float verticalLimit ) {
        this.verticalLimit = verticalLimit;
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
