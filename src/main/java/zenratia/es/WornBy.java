/*
 * Entity component marking a clothing entity as worn by a target character on an integer layer,
 * with value equality over target and layer.
 */
package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Clothing worn by a character, on a layer (lower layers are worn first).
 */
public class WornBy implements EntityComponent {

    private EntityId target;
    private int layer;

    protected WornBy() {
    }

    public WornBy( EntityId target, int layer ) {
        this.target = target;
        this.layer = layer;
    }

    public EntityId getTarget() {
        return target;
    }

    public int getLayer() {
        return layer;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof WornBy) ) {
            return false;
        }
        WornBy other = (WornBy)o;
        // Objects.equals lets two components with null targets compare equal instead of throwing.
        return layer == other.layer && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals(), keeping equal components in the same hash
        // bucket.
        return Objects.hash(target, layer);
    }

    @Override
    public String toString() {
        return "WornBy[" + target + ", " + layer + "]";
    }
}
