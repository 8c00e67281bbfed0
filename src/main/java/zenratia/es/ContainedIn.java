/*
 * Entity component placing an item in a container entity at an integer x, y slot; it has no
 * setters, so moving an item means replacing the component.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Places an item in a container at a slot position.
 */
public class ContainedIn implements EntityComponent {

    private EntityId container;
    /**
     * Slot coordinates inside the container's grid; no range check is made here.
     */
    private int x;
    private int y;

    protected ContainedIn() {
    }

    public ContainedIn( EntityId container, int x, int y ) {
        this.container = container;
        this.x = x;
        this.y = y;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "ContainedIn[" + container + ", " + x + ", " + y + "]";
    }
}
