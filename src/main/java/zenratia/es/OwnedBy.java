/*
 * Entity component recording which entity owns this one; it has no setters, so a change of owner
 * means a new component.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  The owner of a property or object.
 */
public class OwnedBy implements EntityComponent {

    private EntityId owner;

    protected OwnedBy() {
    }

    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "OwnedBy[" + owner + "]";
    }
}
