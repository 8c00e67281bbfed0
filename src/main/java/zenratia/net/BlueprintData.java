package zenratia.net;

import java.io.Serializable;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

/**
 *  A blueprint as the editor saves it: the cells of the object, their offset
 *  in the edit grid, the scale of a cell and whether it is carved.  A null
 *  id means a new blueprint.
 */
public class BlueprintData implements Serializable {

    /**
     * Sent with Java serialization (see NetClasses), so every field's type must itself be
     * Serializable.
     */
    public EntityId id;
    public String name;
    public String objectName;
    public double scale;
    public Vec3i offset;
    public CellArray array;
    public boolean carved;

    public BlueprintData( EntityId id, String name, String objectName, double scale,
                          Vec3i offset, CellArray array, boolean carved ) {
        this.id = id;
        this.name = name;
        this.objectName = objectName;
        this.scale = scale;
        this.offset = offset;
        this.array = array;
        this.carved = carved;
    }

    @Override
    public String toString() {
        // The cell array and scale are left out of the text.
        return "BlueprintData[" + id + ", " + name + ", " + objectName + ", " + offset + "]";
    }
}
