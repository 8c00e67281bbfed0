/* Stand-in for com.simsilica.mblock.BlockType (not the real library): one entry of the block registry. */
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.MaterialType;
import com.simsilica.mblock.phys.collision.CubeCollider;

/**
 *  A block type: its name, the material its faces use, the box it fills inside its
 *  cell and its collider (null when nothing collides with it).
 */
public class BlockType {

    private final BlockName name;
    private final MaterialType materialType;
    private final Factory factory;
    private final CubeCollider collider;

    public BlockType( BlockName name, MaterialType materialType, Vec3d min, Vec3d max, boolean solid ) {
        this.name = name;
        this.materialType = materialType;
        this.factory = new Factory(min, max);
        this.collider = solid ? new CubeCollider(min, max) : null;
    }

    public BlockName getName() {
        return name;
    }

    public MaterialType getMaterialType() {
        return materialType;
    }

    public Factory getFactory() {
        return factory;
    }

    public CubeCollider getColliderType() {
        return collider;
    }

    /**
     *  True when the block fills its whole cell, so it hides its neighbours' faces.
     */
    public boolean isFullCube() {
        return factory.min.equals(Vec3d.ZERO) && factory.max.equals(new Vec3d(1, 1, 1));
    }

    @Override
    public String toString() {
        return "BlockType[" + name + "]";
    }

    /**
     *  Builds the block's geometry: here just the box from min to max, in cell units.
     */
    public static class Factory {
        private final Vec3d min;
        private final Vec3d max;

        public Factory( Vec3d min, Vec3d max ) {
            this.min = min;
            this.max = max;
        }

        public Vec3d getMin() {
            return min;
        }

        public Vec3d getMax() {
            return max;
        }
    }
}
