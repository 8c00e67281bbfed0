/*
 * Wraps one clothing entity, caching its components and a scene node named after the entity id.
 * update re-reads ClothingInfo, WornBy and ObjectName from the entity and passes the ShapeInfo to
 * setShape. setShape does its work only when the shape differs from the cached one.
 */
package zenratia.client.ui.clothing;

import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.Objects;

import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.WornBy;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A clothing item wrapping a clothing entity and its
 *  tracked components.
 */
public class ClothingItem {

    static Logger log = LoggerFactory.getLogger(ClothingItem.class);

    private Entity entity;

    private ClothingInfo info;
    private WornBy wornBy;
    private ObjectName objectName;
    private ShapeInfo shape;
    private CellArrayId cellArrayId;
    private CellArray cellArray;
    private Node model;

    public ClothingItem( Entity entity ) {
        this.entity = entity;
        this.model = new Node("clothing:" + entity.getId());
    }

    public EntityId getId() {
        return entity.getId();
    }

    public ClothingInfo getClothingInfo() {
        return info;
    }

    public WornBy getWornBy() {
        return wornBy;
    }

    /**
     * Gives -1 when the item has no WornBy component, otherwise the layer stored in it.
     */
    public int getLayer() {
        return wornBy == null ? -1 : wornBy.getLayer();
    }

    public void update( EntityData ed ) {
        this.info = entity.get(ClothingInfo.class);
        this.wornBy = entity.get(WornBy.class);
        this.objectName = entity.get(ObjectName.class);
        setShape(entity.get(ShapeInfo.class), ed);
    }

    /**
     * The shape name is parsed, and only for the fab type does its name become a CellArrayId; any
     * other type yields null. The model is renamed first using info, which update reads before
     * calling here.
     */
    protected void setShape( ShapeInfo shape, EntityData ed ) {
        if( Objects.equals(this.shape, shape) ) {
            return;
        }
        this.shape = shape;

        model.setName("model:" + entity.getId() + ", " + info.getName());
        String shapeId = shape.getShapeName(ed);
        log.info("shapeId:" + shapeId);
        ShapeName shapeName = ShapeName.parse(shapeId);
        log.info("shapeName:" + shapeName);
        CellArrayId id;
        if( "fab".equals(shapeName.getType()) ) {
            id = CellArrayId.fromString(shapeName.getName());
        } else {
            id = null;
        }
        log.info("id:" + id);
    }

    @Override
    public String toString() {
        return info.getName();
    }
}
