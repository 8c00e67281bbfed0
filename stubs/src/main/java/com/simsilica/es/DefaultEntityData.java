/* Stand-in for com.simsilica.es.base.DefaultEntityData (not the real library): an in-memory entity store. */
package com.simsilica.es;

import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps every component in memory, one map per component type, and tells its
 *  listeners (entity sets, watched entities) of each change.  save() and load()
 *  write and read the whole store with Java serialization.
 */
public class DefaultEntityData implements EntityData {

    static Logger log = LoggerFactory.getLogger(DefaultEntityData.class);

    private final AtomicLong nextId = new AtomicLong();
    private final Map<Class, Map<EntityId, EntityComponent>> components = new ConcurrentHashMap<>();
    private StringIndex strings = new StringIndex();
    private final List<EntityComponentListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultEntityData() {
    }

    @Override
    public EntityId createEntity() {
        return new EntityId(nextId.getAndIncrement());
    }

    @Override
    public void removeEntity( EntityId entityId ) {
        for( Class type : components.keySet() ) {
            removeComponent(entityId, type);
        }
    }

    private Map<EntityId, EntityComponent> getMap( Class type ) {
        return components.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    @Override
    public void setComponent( EntityId entityId, EntityComponent component ) {
        getMap(component.getClass()).put(entityId, component);
        fire(new EntityChange(entityId, component.getClass(), component));
    }

    @Override
    public void setComponents( EntityId entityId, EntityComponent... components ) {
        for( EntityComponent c : components ) {
            setComponent(entityId, c);
        }
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : type.cast(map.get(entityId));
    }

    @Override
    public boolean removeComponent( EntityId entityId, Class type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        if( map == null || map.remove(entityId) == null ) {
            return false;
        }
        fire(new EntityChange(entityId, type, null));
        return true;
    }

    protected void fire( EntityChange change ) {
        for( EntityComponentListener l : listeners ) {
            l.componentChange(change);
        }
    }

    @Override
    public Entity getEntity( EntityId entityId, Class... types ) {
        EntityComponent[] values = new EntityComponent[types.length];
        for( int i = 0; i < types.length; i++ ) {
            values[i] = getComponent(entityId, types[i]);
        }
        return new Entity(this, entityId, types, values);
    }

    /**
     *  Returns the ids of all entities that have a component of the type.
     */
    public Set<EntityId> getEntityIds( Class type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? new HashSet<>() : new HashSet<>(map.keySet());
    }

    @Override
    public EntityId findEntity( ComponentFilter filter, Class... types ) {
        Set<EntityId> result = findEntities(filter, types);
        return result.isEmpty() ? null : result.iterator().next();
    }

    @Override
    public Set<EntityId> findEntities( ComponentFilter filter, Class... types ) {
        Class first = types.length > 0 ? types[0] : filter.getComponentType();
        Set<EntityId> result = new TreeSet<>();
        for( EntityId id : getEntityIds(first) ) {
            if( matches(this, id, filter, types) ) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     *  True if the entity has all the types and its component of the filter's type
     *  passes the filter.
     */
    static boolean matches( EntityData ed, EntityId id, ComponentFilter filter, Class[] types ) {
        for( Class type : types ) {
            if( ed.getComponent(id, type) == null ) {
                return false;
            }
        }
        if( filter != null ) {
            EntityComponent c = ed.getComponent(id, filter.getComponentType());
            return c != null && filter.evaluate(c);
        }
        return true;
    }

    @Override
    public EntitySet getEntities( Class... types ) {
        return getEntities(null, types);
    }

    @Override
    public EntitySet getEntities( ComponentFilter filter, Class... types ) {
        EntitySet result = new EntitySet(this, filter, types);
        result.loadEntities(findEntities(filter, types));
        return result;
    }

    @Override
    public WatchedEntity watchEntity( EntityId entityId, Class... types ) {
        return new WatchedEntity(this, entityId, types);
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    @Override
    public void addEntityComponentListener( EntityComponentListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeEntityComponentListener( EntityComponentListener l ) {
        listeners.remove(l);
    }

    @Override
    public void close() {
        listeners.clear();
    }

    /**
     *  Writes all entities, components and strings to the file.
     */
    public synchronized void save( File file ) throws IOException {
        Map<Class, Map<EntityId, EntityComponent>> copy = new HashMap<>();
        for( Map.Entry<Class, Map<EntityId, EntityComponent>> e : components.entrySet() ) {
            copy.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        try( ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
            out.writeLong(nextId.get());
            out.writeObject(copy);
            out.writeObject(strings);
        }
    }

    /**
     *  Adds the entities, components and strings of a file written by save().  Meant
     *  for a store that is still empty.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load( File file ) throws IOException {
        try( ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) ) {
            nextId.set(Math.max(nextId.get(), in.readLong()));
            Map<Class, Map<EntityId, EntityComponent>> copy = (Map<Class, Map<EntityId, EntityComponent>>)in.readObject();
            for( Map.Entry<Class, Map<EntityId, EntityComponent>> e : copy.entrySet() ) {
                for( Map.Entry<EntityId, EntityComponent> c : e.getValue().entrySet() ) {
                    setComponent(c.getKey(), c.getValue());
                }
            }
            strings = (StringIndex)in.readObject();
        } catch( ClassNotFoundException e ) {
            throw new IOException("Error reading:" + file, e);
        }
    }
}
