/*
 * Entity component naming a clothing design and linking it to the entity it belongs to through
 * parent; it has no setters, so values are fixed at construction.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  A player'\''s clothing design: its owner and name.
 */
public class ClothingInfo implements EntityComponent {

    private EntityId parent;
    private String name;

    protected ClothingInfo() {
    }

    public ClothingInfo( EntityId parent, String name ) {
        this.parent = parent;
        this.name = name;
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClothingInfo[" + parent + ", " + name + "]";
    }
}
