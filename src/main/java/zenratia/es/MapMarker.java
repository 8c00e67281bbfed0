package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 *  A marker on the map: the map tile it is in, its owner (null for everyone), its type (a string index id) and its size in world units.
 */
public class MapMarker implements EntityComponent {

    private long tileId;
    private EntityId owner;
    private int typeId;
    private double size;

    protected MapMarker() {
    }

    /**
     * A null owner makes the marker visible to everyone. typeId must come from the same string
     * index that getTypeName() reads.
     */
    public MapMarker( long tileId, EntityId owner, int typeId, double size ) {
        this.tileId = tileId;
        this.owner = owner;
        this.typeId = typeId;
        this.size = size;
    }

    public long getTileId() {
        return tileId;
    }

    public EntityId getOwner() {
        return owner;
    }

    /**
     * Needs the same EntityData whose string index issued typeId.
     */
    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    public double getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "MapMarker[" + tileId + ", " + owner + ", " + typeId + ", " + size + "]";
    }
}
