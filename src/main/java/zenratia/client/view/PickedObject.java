package zenratia.client.view;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Returned by ModelViewState to indicate that some object model
 *  was hit by the ray.
 *
 */
public class PickedObject
{
    static Logger log = LoggerFactory.getLogger(PickedObject.class);
 
    /**
     * These are public mutable fields. HandManipulator copies entityId, location and normal into
     * an ObjectHit, and distance is not carried over.
     */
    public EntityId entityId;
    public Vec3d location;  // the point in space where the hit occurred
    public Vec3d normal;    // the normal of the hit on the model surface
    public double distance; // the distance from the origin that the hit occurred
 
    public PickedObject( EntityId entityId, Vec3d location, Vec3d normal, double distance ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
        this.distance = distance;
    }
    
    @Override
    public String toString() {
        // Uses the simple class name as the label.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityId", entityId)
                .add("location", location)
                .add("normal", normal)
                .add("distance", distance)
                .toString();
    }
 
}
