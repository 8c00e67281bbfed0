package zenratia.net;

import java.io.Serializable;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

/**
 *  A clothing design as the editor saves it: the swatch cells (x, y and the
 *  layers in z).  A null id means a new design.
 */
public class ClothingData implements Serializable {

    /**
     * Sent with Java serialization (see NetClasses), so every field's type must itself be
     * Serializable.
     */
    public EntityId id;
    public String name;
    public String objectName;
    public CellArray cells;

    public ClothingData( EntityId id, String name, String objectName, CellArray cells ) {
        this.id = id;
        this.name = name;
        this.objectName = objectName;
        this.cells = cells;
    }

    @Override
    public String toString() {
        return "ClothingData[" + id + ", " + name + ", " + objectName + "]";
    }
}
