/* Stand-in for com.simsilica.state.BlackboardState (not the real library): shared objects looked up by type. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  A place where states share objects, keyed by their type.
 */
public class BlackboardState extends BaseAppState {

    private Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    public <T> T get( Class<T> type ) {
        return type.cast(objects.get(type));
    }

    public <T> void set( Class<T> type, T value ) {
        if( value == null ) {
            objects.remove(type);
        } else {
            objects.put(type, value);
        }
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
