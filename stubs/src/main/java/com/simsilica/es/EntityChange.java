/* Stand-in for com.simsilica.es.EntityChange (not the real library): one component change. */
package com.simsilica.es;

import java.io.Serializable;

/**
 *  A component of an entity set (component non-null) or removed (component null).
 */
public class EntityChange implements Serializable {

    private EntityId entityId;
    private Class<? extends EntityComponent> type;
    private EntityComponent component;

    protected EntityChange() {
    }

    public EntityChange( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
        this.entityId = entityId;
        this.type = type;
        this.component = component;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public Class<? extends EntityComponent> getComponentType() {
        return type;
    }

    public EntityComponent getComponent() {
        return component;
    }

    @Override
    public String toString() {
        return "EntityChange[" + entityId + ", " + type.getSimpleName() + ", " + component + "]";
    }
}
