/* Stand-in for com.simsilica.es.WatchedEntity (not the real library): an entity kept up to date. */
package com.simsilica.es;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  An entity whose components are refreshed by applyChanges() from the changes
 *  the store made since the last call.  release() stops watching.
 */
public class WatchedEntity extends Entity implements EntityComponentListener {

    private final ConcurrentLinkedQueue<EntityChange> changes = new ConcurrentLinkedQueue<>();

    public WatchedEntity( EntityData ed, EntityId id, Class... types ) {
        super(ed, id, types, new EntityComponent[types.length]);
        ed.addEntityComponentListener(this);
        for( Class type : types ) {
            setLocal(type, ed.getComponent(id, type));
        }
    }

    @Override
    public void componentChange( EntityChange change ) {
        if( getId().equals(change.getEntityId()) && indexOf(change.getComponentType()) >= 0 ) {
            changes.add(change);
        }
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    public boolean applyChanges() {
        boolean changed = false;
        EntityChange change;
        while( (change = changes.poll()) != null ) {
            changed |= setLocal(change.getComponentType(), change.getComponent());
        }
        return changed;
    }

    public void release() {
        getEntityData().removeEntityComponentListener(this);
        changes.clear();
    }
}
