/* Stand-in for com.simsilica.state.MemoryDebugState (not the real library): shows heap use in the DebugHudState. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;

/**
 *  Puts the used and total heap memory into the debug HUD once a second.
 */
public class MemoryDebugState extends BaseAppState {

    private VersionedHolder<String> memory;
    private float nextUpdate;

    @Override
    protected void initialize( Application app ) {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud != null ) {
            memory = hud.createDebugValue("Memory", DebugHudState.Location.Right);
        }
    }

    @Override
    public void update( float tpf ) {
        nextUpdate -= tpf;
        if( memory == null || nextUpdate > 0 ) {
            return;
        }
        nextUpdate = 1;
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        memory.setObject(((rt.totalMemory() - rt.freeMemory()) / mb) + "/" + (rt.totalMemory() / mb) + " MB");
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
