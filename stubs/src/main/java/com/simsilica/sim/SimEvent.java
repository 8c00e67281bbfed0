/* Stand-in for com.simsilica.sim.SimEvent (not the real library): events of the simulation's life. */
package com.simsilica.sim;

import com.simsilica.event.EventType;

/**
 *  An event about a GameSystemManager; simFailed is published when it fails to
 *  start or run.
 */
public class SimEvent {

    public static final EventType<SimEvent> simFailed = EventType.create("simFailed", SimEvent.class);

    private final GameSystemManager manager;

    public SimEvent( GameSystemManager manager ) {
        this.manager = manager;
    }

    public GameSystemManager getManager() {
        return manager;
    }
}
