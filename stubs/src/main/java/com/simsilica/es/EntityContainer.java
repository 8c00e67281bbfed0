/* Stand-in for com.simsilica.es.EntityContainer (not the real library): keeps one object per entity of a set. */
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Watches an entity set and keeps an object for each of its entities: subclasses
 *  make, update and remove the objects.  start() loads the current entities,
 *  update() applies the changes since the last call, stop() removes all.
 */
public abstract class EntityContainer<T> {

    private final EntityData ed;
    private ComponentFilter filter;
    private final Class[] types;
    private EntitySet entities;
    private final Map<EntityId, T> objects = new LinkedHashMap<>();
    private T[] array;

    protected EntityContainer( EntityData ed, Class... types ) {
        this(ed, null, types);
    }

    protected EntityContainer( EntityData ed, ComponentFilter filter, Class... types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    public EntityData getEntityData() {
        return ed;
    }

    protected void setFilter( ComponentFilter filter ) {
        this.filter = filter;
        if( entities != null ) {
            entities.resetFilter(filter);
        }
    }

    public boolean isStarted() {
        return entities != null;
    }

    public void start() {
        entities = ed.getEntities(filter, types);
        for( Entity e : entities ) {
            objects.put(e.getId(), addObject(e));
        }
        array = null;
    }

    /**
     *  Applies the set's changes to the objects; true if anything changed.
     */
    public boolean update() {
        if( entities == null || !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            objects.put(e.getId(), addObject(e));
        }
        for( Entity e : entities.getChangedEntities() ) {
            T object = objects.get(e.getId());
            if( object != null ) {
                updateObject(object, e);
            }
        }
        array = null;
        return true;
    }

    public void stop() {
        if( entities == null ) {
            return;
        }
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        objects.clear();
        entities.release();
        entities = null;
        array = null;
    }

    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    public int size() {
        return objects.size();
    }

    /**
     *  Returns the objects as an array of the subclass's object type.
     */
    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(getObjectType(), objects.size()));
        }
        return array;
    }

    private Class getObjectType() {
        for( Class c = getClass(); c != null; c = c.getSuperclass() ) {
            Type t = c.getGenericSuperclass();
            if( t instanceof ParameterizedType && ((ParameterizedType)t).getRawType() == EntityContainer.class ) {
                Type arg = ((ParameterizedType)t).getActualTypeArguments()[0];
                if( arg instanceof Class ) {
                    return (Class)arg;
                }
                if( arg instanceof ParameterizedType ) {
                    return (Class)((ParameterizedType)arg).getRawType();
                }
            }
        }
        return Object.class;
    }
}
