/* Stand-in for com.simsilica.sim.GameSystemManager (not the real library): runs game systems. */
package com.simsilica.sim;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.simsilica.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds game systems and other objects by type, and runs the systems' life
 *  cycle: initialize, start, update (once per step), stop, terminate.  The step
 *  time comes from updateTime(), which subclasses may replace.  A system added
 *  after initialize() or start() is brought up to the same point.
 */
public class GameSystemManager {

    static Logger log = LoggerFactory.getLogger(GameSystemManager.class);

    private final Map<Class, Object> index = new ConcurrentHashMap<>();
    private final List<AbstractGameSystem> systems = new CopyOnWriteArrayList<>();
    private final SimTime stepTime = new SimTime();
    private volatile boolean initialized;
    private volatile boolean started;

    public GameSystemManager() {
    }

    public <T> T register( Class<T> type, T object ) {
        index.put(type, object);
        if( object instanceof AbstractGameSystem ) {
            addSystem((AbstractGameSystem)object);
        }
        return object;
    }

    public <T> T get( Class<T> type ) {
        Object result = index.get(type);
        if( result == null ) {
            for( Object o : index.values() ) {
                if( type.isInstance(o) ) {
                    return type.cast(o);
                }
            }
            for( AbstractGameSystem s : systems ) {
                if( type.isInstance(s) ) {
                    return type.cast(s);
                }
            }
        }
        return type.cast(result);
    }

    public <T extends AbstractGameSystem> T addSystem( T system ) {
        if( systems.contains(system) ) {
            return system;
        }
        systems.add(system);
        if( initialized ) {
            system.initialize(this);
        }
        if( started ) {
            system.start();
        }
        return system;
    }

    public void removeSystem( AbstractGameSystem system ) {
        if( !systems.remove(system) ) {
            return;
        }
        index.values().remove(system);
        if( started ) {
            system.stop();
        }
        if( initialized ) {
            system.doTerminate();
        }
    }

    public SimTime getStepTime() {
        return stepTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isStarted() {
        return started;
    }

    public void initialize() {
        if( initialized ) {
            return;
        }
        initialized = true;
        for( AbstractGameSystem s : systems ) {
            s.initialize(this);
        }
    }

    public void start() {
        if( !initialized ) {
            initialize();
        }
        if( started ) {
            return;
        }
        started = true;
        updateTime();
        for( AbstractGameSystem s : systems ) {
            s.start();
        }
    }

    /**
     *  Moves the step time on, then updates every system.  A failure is published
     *  as SimEvent.simFailed and rethrown.
     */
    public void update() {
        updateTime();
        try {
            for( AbstractGameSystem s : systems ) {
                s.update(stepTime);
            }
        } catch( RuntimeException e ) {
            log.error("Error updating systems", e);
            EventBus.publish(SimEvent.simFailed, new SimEvent(this));
            throw e;
        }
    }

    protected void updateTime() {
        stepTime.update(System.nanoTime());
    }

    public void stop() {
        if( !started ) {
            return;
        }
        started = false;
        for( AbstractGameSystem s : systems ) {
            s.stop();
        }
    }

    public void terminate() {
        stop();
        if( !initialized ) {
            return;
        }
        initialized = false;
        for( AbstractGameSystem s : systems ) {
            s.doTerminate();
        }
    }
}
