/* Stand-in for com.simsilica.es.EntityId (not the real library): the id of an entity. */
package com.simsilica.es;

import java.io.Serializable;

/**
 *  Identifies an entity by a long value.
 */
public class EntityId implements Serializable, Comparable<EntityId> {

    private long id;

    protected EntityId() {
    }

    public EntityId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int compareTo( EntityId other ) {
        return Long.compare(id, other.id);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof EntityId && ((EntityId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "EntityId[" + id + "]";
    }
}
