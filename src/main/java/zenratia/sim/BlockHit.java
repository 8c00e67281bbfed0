package zenratia.sim;

import java.io.Serializable;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  A block picked by the player: the hit point, the block's cell, its type and
 *  raw cell value, and the normal of the face hit.  Sent to the server with
 *  block actions.
 */
public class BlockHit implements Serializable {

    /**
     * Fields are public and mutable; the constructor keeps the vectors by reference, so a caller
     * that changes a Vec3d it passed in changes this hit too.
     */
    public Vec3d point;
    public Vec3i block;
    public int type;
    public int cellValue;
    public Vec3d normal;

    /**
     * No-argument constructor for code that fills the public fields after creating the object.
     */
    protected BlockHit() {
    }

    public BlockHit( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal ) {
        this.point = point;
        this.block = block;
        this.type = type;
        this.cellValue = cellValue;
        this.normal = normal;
    }

    @Override
    public String toString() {
        // cellValue is not part of this text.
        return "BlockHit[" + block + ", type=" + type + ", point=" + point + ", normal=" + normal + "]";
    }
}
