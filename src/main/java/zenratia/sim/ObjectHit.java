package zenratia.sim;

import java.io.Serializable;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  An object picked by the player: its entity, the hit point and the normal
 *  there.  Sent to the server with object actions.
 */
public class ObjectHit implements Serializable {

    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    /**
     * No-argument constructor for code that fills the public fields after creating the object.
     */
    protected ObjectHit() {
    }

    /**
     * The vectors are kept by reference, not copied, so later changes to them show here.
     */
    public ObjectHit( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "ObjectHit[" + entityId + ", location=" + location + ", normal=" + normal + "]";
    }
}
