/* Stand-in for com.simsilica.state.GameSystemsState (not the real library): runs a GameSystemManager on the render thread. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.sim.GameSystemManager;

/**
 *  Initializes the game systems with this state, starts them while it is
 *  enabled and updates them once per frame.
 */
public class GameSystemsState extends BaseAppState {

    private GameSystemManager systems;

    public GameSystemsState() {
        this(new GameSystemManager());
    }

    public GameSystemsState( GameSystemManager systems ) {
        this.systems = systems;
    }

    public GameSystemManager getGameSystemManager() {
        return systems;
    }

    public <T> T get( Class<T> type ) {
        return systems.get(type);
    }

    @Override
    protected void initialize( Application app ) {
        systems.initialize();
    }

    @Override
    protected void cleanup( Application app ) {
        systems.terminate();
    }

    @Override
    protected void onEnable() {
        systems.start();
    }

    @Override
    public void update( float tpf ) {
        systems.update();
    }

    @Override
    protected void onDisable() {
        systems.stop();
    }
}
