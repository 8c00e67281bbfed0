package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The inner size of a container in metres; its presence makes an object a container.
 */
public class ContainerVolume implements EntityComponent {

    private Vec3d size;

    protected ContainerVolume() {
    }

    /**
     * The Vec3d is stored as given, so the caller must not change it afterwards.
     */
    public ContainerVolume( Vec3d size ) {
        this.size = size;
    }

    public Vec3d getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "ContainerVolume[" + size + "]";
    }
}
