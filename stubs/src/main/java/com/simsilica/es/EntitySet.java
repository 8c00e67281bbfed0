/* Stand-in for com.simsilica.es.EntitySet (not the real library): a live set of entities. */
package com.simsilica.es;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  The entities that have all the given component types and pass the filter.
 *  Changes made to the store are queued and applied by applyChanges(), which
 *  then reports the added, changed and removed entities of that call.
 */
public class EntitySet extends AbstractSet<Entity> implements EntityComponentListener {

    private final EntityData ed;
    private ComponentFilter filter;
    private final Class[] types;
    private final Map<EntityId, Entity> entities = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<EntityId> dirty = new ConcurrentLinkedQueue<>();
    private volatile boolean filterChanged;
    private final Set<Entity> added = new LinkedHashSet<>();
    private final Set<Entity> changed = new LinkedHashSet<>();
    private final Set<Entity> removed = new LinkedHashSet<>();

    public EntitySet( EntityData ed, ComponentFilter filter, Class... types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types;
        ed.addEntityComponentListener(this);
    }

    /**
     *  Fills the set with the entities found at its creation.
     */
    protected void loadEntities( Collection<EntityId> ids ) {
        for( EntityId id : ids ) {
            entities.put(id, ed.getEntity(id, types));
        }
    }

    private boolean isRelevant( Class type ) {
        if( filter != null && filter.getComponentType() == type ) {
            return true;
        }
        for( Class t : types ) {
            if( t == type ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void componentChange( EntityChange change ) {
        if( isRelevant(change.getComponentType()) ) {
            dirty.add(change.getEntityId());
        }
    }

    public Class[] getTypes() {
        return types;
    }

    public void resetFilter( ComponentFilter filter ) {
        this.filter = filter;
        this.filterChanged = true;
    }

    public boolean hasChanges() {
        return filterChanged || !dirty.isEmpty();
    }

    public boolean applyChanges() {
        added.clear();
        changed.clear();
        removed.clear();
        Set<EntityId> ids = new LinkedHashSet<>();
        EntityId next;
        while( (next = dirty.poll()) != null ) {
            ids.add(next);
        }
        if( filterChanged ) {
            filterChanged = false;
            ids.addAll(entities.keySet());
            ids.addAll(ed.findEntities(filter, types));
        }
        for( EntityId id : ids ) {
            Entity old = entities.get(id);
            if( DefaultEntityData.matches(ed, id, filter, types) ) {
                Entity e = ed.getEntity(id, types);
                if( old == null ) {
                    entities.put(id, e);
                    added.add(e);
                } else if( !Arrays.equals(old.getComponents(), e.getComponents()) ) {
                    // The entity object stays the same so that holders of it see the new values
                    for( int i = 0; i < types.length; i++ ) {
                        old.setLocal(types[i], e.getComponents()[i]);
                    }
                    changed.add(old);
                }
            } else if( old != null ) {
                entities.remove(id);
                removed.add(old);
            }
        }
        return !(added.isEmpty() && changed.isEmpty() && removed.isEmpty());
    }

    public Set<Entity> getAddedEntities() {
        return added;
    }

    public Set<Entity> getChangedEntities() {
        return changed;
    }

    public Set<Entity> getRemovedEntities() {
        return removed;
    }

    public boolean containsId( EntityId id ) {
        return entities.containsKey(id);
    }

    public Entity getEntity( EntityId id ) {
        return entities.get(id);
    }

    public Set<EntityId> getEntityIds() {
        return Collections.unmodifiableSet(entities.keySet());
    }

    @Override
    public Iterator<Entity> iterator() {
        return Collections.unmodifiableCollection(entities.values()).iterator();
    }

    @Override
    public int size() {
        return entities.size();
    }

    public void release() {
        ed.removeEntityComponentListener(this);
        dirty.clear();
    }
}
