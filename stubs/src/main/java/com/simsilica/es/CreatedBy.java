/* Stand-in for com.simsilica.es.CreatedBy (not the real library): the creator of an entity. */
package com.simsilica.es;

/**
 *  Refers to the entity that created this one.
 */
public class CreatedBy implements EntityComponent {

    private EntityId creatorId;

    protected CreatedBy() {
    }

    public CreatedBy( EntityId creatorId ) {
        this.creatorId = creatorId;
    }

    public EntityId getCreatorId() {
        return creatorId;
    }

    @Override
    public String toString() {
        return "CreatedBy[" + creatorId + "]";
    }
}
