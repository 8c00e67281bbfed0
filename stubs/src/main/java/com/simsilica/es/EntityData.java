/* Stand-in for com.simsilica.es.EntityData (not the real library): the interface of an entity store. */
package com.simsilica.es;

import java.util.Set;

/**
 *  A store of entities and their components.  DefaultEntityData is the in-memory
 *  implementation.
 */
public interface EntityData {

    public EntityId createEntity();

    public void removeEntity( EntityId entityId );

    public void setComponent( EntityId entityId, EntityComponent component );

    public void setComponents( EntityId entityId, EntityComponent... components );

    public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type );

    public boolean removeComponent( EntityId entityId, Class type );

    public Entity getEntity( EntityId entityId, Class... types );

    /**
     *  Returns the first entity found that has all the types and passes the filter,
     *  or null.
     */
    public EntityId findEntity( ComponentFilter filter, Class... types );

    public Set<EntityId> findEntities( ComponentFilter filter, Class... types );

    public EntitySet getEntities( Class... types );

    public EntitySet getEntities( ComponentFilter filter, Class... types );

    public WatchedEntity watchEntity( EntityId entityId, Class... types );

    public StringIndex getStrings();

    public void addEntityComponentListener( EntityComponentListener l );

    public void removeEntityComponentListener( EntityComponentListener l );

    public void close();
}
