/* Stand-in for com.simsilica.sim.AbstractGameSystem (not the real library): base class of game systems. */
package com.simsilica.sim;

/**
 *  A part of the simulation run by a GameSystemManager.  Subclasses write
 *  initialize() and terminate() and may override start(), update() and stop().
 */
public abstract class AbstractGameSystem {

    private GameSystemManager manager;

    protected abstract void initialize();

    protected abstract void terminate();

    final void initialize( GameSystemManager manager ) {
        this.manager = manager;
        initialize();
    }

    final void doTerminate() {
        terminate();
    }

    public void start() {
    }

    public void update( SimTime time ) {
    }

    public void stop() {
    }

    public GameSystemManager getManager() {
        return manager;
    }

    protected <T> T getSystem( Class<T> type ) {
        return manager.get(type);
    }
}
