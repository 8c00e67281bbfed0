package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.io.BlocksFileFormat;

import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the entity model of one inventory item.
 */
public class ItemView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemView.class);
    
    // How big (in voxels) each slot is
    private int cellSize = ItemType.SLOT_SIZE;
    
    private ContainerViewState parent;
    private Entity entity;
    
    private ItemType type;    
    private Node model;    
    private Vector3f overlayPosition = new Vector3f();
    private float overlayScale = 1.0f;
    
    public ItemView( ContainerViewState parent, Entity entity ) {
        this.parent = parent;
        this.entity = entity;
        
        EntityData ed = parent.getEntityData();
        
        // Need to find out what kind of model it is...
        EntityId id = entity.getId(); 
        ShapeInfo shape = ed.getComponent(id, ShapeInfo.class);
        String modelName = shape.getShapeName( ed ); 
        
        // If there is a ContainerVolume then there should be less than
        // the full body cube that we usually see
        ObjectVolume outerVolume = ed.getComponent( id, ObjectVolume.class );
        ContainerVolume innerVolume = ed.getComponent( id, ContainerVolume.class );
        
        // Look for a more detailed name
        String objectName = modelName + ":" + id;        
        ObjectName on = ed.getComponent( id, ObjectName.class );
        if( on != null ) {
            objectName = on.getName(ed);
        } else {
            // Could try EntityName, but that's probably shouldn't be exposed
            // on a display like this
            Name name = ed.getComponent( id, Name.class );
            if( name != null ) {
                objectName = name.getName();    
            }    
        }
        
        if( innerVolume != null ) {
            // Replace the file type
            modelName = modelName.replace(".blocks", "-notop.blocks");
        }
        
        CellArray cells;
        try {
            // A model that fails to load aborts construction and wraps the cause with the model
            // name.
            cells = BlocksFileFormat.loadCellArray(modelName);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading:" + modelName, e);    
        }
        
        Quatd itemRotation = new Quatd();
        Vec3d itemOffset = new Vec3d();
        double itemScale = 1.0; 
        int xSlots = 1;
        int ySlots = 1;
        
        double areaScale = 1;
        
        // Sizes are scaled by 100 to work in voxel units; a 0.5 m edge becomes 50.
        Vec3d size = outerVolume.getSize().mult(100);        
        log.info("scaled size:" + size);
        double totalVolume = size.x * size.y * size.z;
        
        if( innerVolume != null ) {
            // We assume it's always a pot of some kind... probably
            // with handles and such taking up the front/back.
            
            // Re-orient the blocks so that the internal dimensions
            // are a -> to -z dimension
            itemRotation.fromAngles(FastMath.HALF_PI, 0, 0);
            // The quarter turn around x leaves the model's y extent along -z, so it is shifted
            // back by that height.
            itemOffset.z -= outerVolume.getSize().y;
            
            // The area includes L + H from the original volume 
            // but not depth (W)
            double area = size.x * size.z;
            
            // Scale up to fill the total volume after we remove the
            // outter part
            areaScale = Math.sqrt( totalVolume/area );            
            
            // Scale up to fill the available area, remember that blocks
            // are 1 meter each, so the scale is targeted to voxels
            // which are much smaller.
            itemScale = shape.getScale() * areaScale * 100; 
            
            // But capacity is in slots so we need to check that
            double width = outerVolume.getSize().x * areaScale * 100;
            double height = outerVolume.getSize().z * areaScale * 100;
            // Container slot counts are floored so the scaled opening never spills past its slots;
            // at least one slot is always kept.
            xSlots = Math.max(1, (int)Math.floor( width / cellSize ));
            ySlots = Math.max(1, (int)Math.floor( height / cellSize ));        

        } else {        
            // Now we will fit all four sides / versions of the object
            // into an include Slot x Slot for height/length

            double width = 0;
            double height = 0;
            
            // axes is read as axis indices (0=x, 1=y, 2=z) from longest to shortest, and the
            // branches below depend on that order.
            int[] axes = this.parent.sortAxes(size);
            log.info("size:" + size + "  axes:" + axes[0] + ", " + axes[1] + ", " + axes[2]);
            
            double area1;
            if( axes[0] == 1 ) {
                // y is the long axis
                if( axes[1] == 0 ) {
                    // x is second long axis
                    area1 = size.x * size.y;
                    width = size.x;
                    height = size.y;    
                } else {
                    // y,z
                    log.info("y,z rotate 90 around y");
                    //  Rotate the model so that y is it's long axis is now Z
                    itemRotation.fromAngles(0, FastMath.HALF_PI, 0);                    
                    area1 = size.z * size.y;
                    width = size.z;
                    height = size.y;
                    // Move the model back to the origin
                    itemOffset.z += outerVolume.getSize().x;
                }
                // Move the model down
                itemOffset.y -= outerVolume.getSize().y; 
            } else {
                // z is the long axis
                if( axes[0] == 2 ) {
                    // z rotate 90 around x
                    log.info("z rotate 90 around x");
                    itemRotation.fromAngles(-FastMath.HALF_PI, FastMath.PI, 0);
                    if( axes[1] == 0 ) {
                        // z,x
                        area1 = size.x * size.z;
                        width = size.x;
                        height = size.z;
                    } else {
                        // z,y rotate 90 around y
                        log.info("z,y rotate 90 around y");
                        // The extra y turn is applied after the earlier x/z rotation, because the
                        // new quaternion is on the left of mult.
                        itemRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(itemRotation);
                        area1 = size.z * size.y;
                        width = size.y;
                        height = size.z;
                    }
                } else {
                    // x is the long axis
                    log.info("x rotate 90 around z");
                    itemRotation.fromAngles(0, 0, FastMath.HALF_PI);
                    if( axes[1] == 1 ) {
                        // x,y
                        area1 = size.x * size.y;
                        width = size.y;
                        height = size.x;                    
                    } else {
                        // x,z rotate 90 around y
                        log.info("x,z rotate 90 around y");
                        itemRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(itemRotation);
                        area1 = size.x * size.z;
                        width = size.z;
                        height = size.x;                    
                    }
                }                
            }

            // Calculate the scaling factor needed to cover
            // the exact volume of the object... this is how we can see
            // how big it's flat shadow should be
            double adjustedArea = area1 * Math.round( shape.getScale() * 100 );
            areaScale = Math.sqrt( totalVolume/adjustedArea );
            log.info("totalVolume:" + totalVolume + "  area:" + area1 
                        + "  adjustedArea:" + adjustedArea + "  areaScale:" + areaScale);
            width *= areaScale;
            height *= areaScale;
            
            itemScale = shape.getScale() * areaScale * 100; 
            
            // Here slot counts are rounded rather than floored, so an item may fill a little more
            // or less than its footprint.
            xSlots = Math.max(1, (int)Math.round( width / cellSize ));
            ySlots = Math.max(1, (int)Math.round( height / cellSize ));
            
            log.info("width:" + width + "  height:" + height + "  itemScale:" + itemScale
                     + "  xSlots:" + xSlots + "  ySlots:" + ySlots);
            
            // Now we let the object expand to fill the slots available, leaving
            // some dead space along the way.
            double adjustedWidth = xSlots * cellSize;
            double adjustedHeight = ySlots * cellSize;
            double xScale = adjustedWidth / width;
            double yScale = adjustedHeight / height;
            // The smaller ratio keeps both sides inside the slot box, and the 0.9 factor then
            // leaves a margin.
            double slotScale = Math.min(xScale, yScale);                       
            itemScale *= slotScale;
            itemScale *= 0.9f;                  
        }
        
        type = new ItemType( xSlots, ySlots, itemScale, itemRotation, itemOffset );

        Node parts = new Node("Parts:" + id);
        parent.getGeomFactory().generateBlocks( parts, cells, new ConstantCellData(LightUtils.DIRECT_SUN), true );
        
        // Also, for now, just carve them.
        GeomUtils.carve( parts, 0.125f );
        
        // Rotate and scale the parts according to the item type,
        // then offset into 0,0         
        parts.setLocalScale((float)itemScale);
        parts.setLocalRotation( itemRotation.toQuaternion() );
        
        double w = xSlots*cellSize; 
        double h = ySlots*cellSize;
            
        // Move the blocks to the center of the containing view slot
        BoundingBox bbox = (BoundingBox)parts.getWorldBound();
        Vector3f center = bbox.getCenter();
        
        // position the model at 0,0 for now
        double xOffset = w*0.5 - center.x;
        double yOffset = h*0.5 - center.y;
        double zOffset = 0;
        // Containers hang down from z=0 by their top face; other items sit on z=0 by their bottom
        // face.
        if( innerVolume != null ) {
            zOffset = -bbox.getMax(null).z;
        } else {
            zOffset = -bbox.getMin(null).z;
        }
        parts.move( (float)xOffset, (float)yOffset, (float)zOffset );

        // Now we need to move right up to the corner of our box
        parts.move( 0, (float)-h, 0 );
        
        overlayPosition.x = (float)(w * 0.5);
        overlayPosition.y = (float)(-h * 0.5);
        overlayPosition.z = bbox.getZExtent() * 2;
        
        // Overlay scale is capped at 2; the 0.1 fallback only matters if a slot count is 0, which
        // the max(1, ...) above prevents.
        float scaleBase = Math.min( 2, Math.min(xSlots, ySlots) );
        if( scaleBase != 0 ) {
            overlayScale = scaleBase;
        } else {
            overlayScale = 0.1f;
        }
                
                            
        // Need an object node to take transforms and set user data. 
        Node n = new Node("Object:" + id);
        n.attachChild(parts);
        // "oid" and "objectName" are user data for code that picks this node, such as a click on
        // the model.
        n.setUserData("oid", id.getId());
        
        this.model = n;
        model.setUserData("objectName", objectName);
           
        this.attachChild( model );
    }
    
    public Spatial getModel() {
        return model;
    }

    public ItemType getItemType() {
        return type;
    }
    
    public Vector2f getItemSize() {
        return new Vector2f( type.getXSlots() * cellSize, type.getYSlots() * cellSize );
    }
    
    public void addOverlay( Spatial overlay ) {
        // Scale it so that its squares represent our cellSize
        float scale = overlayScale * cellSize / 32f;
                
        overlay.setLocalTranslation( overlayPosition );
        overlay.setLocalScale( scale );
        
        // Adjust its origin to the corner
        overlay.move(-16 * scale, 16 * scale, 0);
        model.attachChild( overlay );
    }
    
    public void removeOverlay( Spatial overlay ) {
        model.detachChild( overlay );
    }
    
    public void runAction( String actionName, Object... parms ) {
        parent.getGameSession().runAction(entity.getId(), actionName, parms);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this) + "[entity:" + entity + "]";
    }
}
