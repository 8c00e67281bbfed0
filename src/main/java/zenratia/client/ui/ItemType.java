/*
 * Records how much room an item takes in a container grid, as a count of slots across and down,
 * plus the scale, rotation and offset used to place its model. contains tests whether a slot
 * coordinate falls within that footprint.
 */
package zenratia.client.ui;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes an item within a container including
 *  its slot size and model orientation/placement.
 *
 */
public class ItemType {

    static Logger log = LoggerFactory.getLogger(ItemType.class);
    
    /**
     * Side length, in voxels, of one square slot in the grid.
     */
    public static final int SLOT_SIZE = 5;
    
    private int xSlots;
    private int ySlots;
    private double scale;
    private Quatd rotation;
    private Vec3d offset;
    
    public ItemType( int xSlots, int ySlots, double scale, Quatd rotation, Vec3d offset ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.scale = scale;
        this.rotation = rotation;
        this.offset = offset;
    }

    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }
    
    /**
     * Coordinates count from zero within the footprint, so for a 2 by 3 item, (1,2) is inside,
     * while (2,0) and (-1,0) are outside.
     */
    public boolean contains( int xSlot, int ySlot ) {
        
        if( xSlot < 0 || ySlot < 0 )
            return false;
            
        if( xSlot >= xSlots )
            return false;
            
        if( ySlot >= ySlots )
            return false;
            
        return true;        
    }
    
    public double getScale() {
        return scale;
    }
    
    public Quatd getRotation() {
        return rotation;
    }
    
    public Vec3d getOffset() {
        return offset;
    }
    
}
