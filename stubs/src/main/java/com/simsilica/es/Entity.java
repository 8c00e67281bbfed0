/* Stand-in for com.simsilica.es.Entity (not the real library): a view of some components of an entity. */
package com.simsilica.es;

import java.util.Arrays;

/**
 *  An entity id with the values of the component types it was asked for.  set()
 *  writes through to the store.
 */
public class Entity {

    private final EntityData ed;
    private final EntityId id;
    private final Class[] types;
    private final EntityComponent[] components;

    public Entity( EntityData ed, EntityId id, Class[] types, EntityComponent[] components ) {
        this.ed = ed;
        this.id = id;
        this.types = types;
        this.components = components;
    }

    public EntityId getId() {
        return id;
    }

    protected int indexOf( Class type ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == type ) {
                return i;
            }
        }
        return -1;
    }

    public <T extends EntityComponent> T get( Class<T> type ) {
        int i = indexOf(type);
        return i < 0 ? null : type.cast(components[i]);
    }

    public void set( EntityComponent c ) {
        int i = indexOf(c.getClass());
        if( i >= 0 ) {
            components[i] = c;
        }
        ed.setComponent(id, c);
    }

    /**
     *  Stores a value locally only, as a change from the store arrives.
     */
    protected boolean setLocal( Class type, EntityComponent c ) {
        int i = indexOf(type);
        if( i < 0 ) {
            return false;
        }
        components[i] = c;
        return true;
    }

    public boolean isComplete() {
        for( EntityComponent c : components ) {
            if( c == null ) {
                return false;
            }
        }
        return true;
    }

    public EntityComponent[] getComponents() {
        return components;
    }

    protected Class[] getTypes() {
        return types;
    }

    protected EntityData getEntityData() {
        return ed;
    }

    @Override
    public String toString() {
        return "Entity[" + id + ", " + Arrays.asList(components) + "]";
    }
}
