/*
 * Entity component pointing at the single entity currently held in the main hand; it has no
 * setters, so a new holding means a new component.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  The item held in the main hand.
 */
public class Holding implements EntityComponent {

    private EntityId target;

    protected Holding() {
    }

    public Holding( EntityId target ) {
        this.target = target;
    }

    public EntityId getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "Holding[" + target + "]";
    }
}
