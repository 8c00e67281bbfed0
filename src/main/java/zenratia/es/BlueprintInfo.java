/*
 * Entity component naming a blueprint and tying it to the entity it belongs to (parent) plus an
 * integer cell offset; it has no setters, so all values are set once by the constructor.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;

/**
 *  A player'\''s blueprint: its owner, name and the offset of its cells.
 */
public class BlueprintInfo implements EntityComponent {

    private EntityId parent;
    private String name;
    private Vec3i offset;

    protected BlueprintInfo() {
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset ) {
        this.parent = parent;
        this.name = name;
        this.offset = offset;
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored Vec3i instance itself, not a copy.
     */
    public Vec3i getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "BlueprintInfo[" + parent + ", " + name + ", " + offset + "]";
    }
}
