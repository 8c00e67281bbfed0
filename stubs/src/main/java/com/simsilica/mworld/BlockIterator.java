/* Stand-in for com.simsilica.mworld.BlockIterator (not the real library): walks the world cells along a ray. */
package com.simsilica.mworld;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Steps through the cells that a ray passes, nearest first (3D DDA), and returns
 *  every non-empty one up to the given distance.
 */
public class BlockIterator implements Iterator<BlockIterator.Intersection> {

    private final World world;
    private final Vec3d origin;
    private final double[] dir = new double[3];
    private final double maxDistance;
    private final int[] cell = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private final Vec3d normal = new Vec3d();
    private double t;
    private boolean started;
    private boolean done;
    private Intersection next;

    public BlockIterator( World world, Rayd ray, double maxDistance ) {
        this.world = world;
        this.origin = ray.getOrigin();
        this.maxDistance = maxDistance;
        Vec3d d = ray.getDirection().normalize();
        int major = 0;
        for( int i = 0; i < 3; i++ ) {
            dir[i] = d.get(i);
            double o = origin.get(i);
            cell[i] = (int)Math.floor(o);
            step[i] = dir[i] > 0 ? 1 : -1;
            if( dir[i] == 0 ) {
                tMax[i] = Double.POSITIVE_INFINITY;
                tDelta[i] = Double.POSITIVE_INFINITY;
            } else {
                double boundary = dir[i] > 0 ? cell[i] + 1 : cell[i];
                tMax[i] = (boundary - o) / dir[i];
                tDelta[i] = Math.abs(1 / dir[i]);
            }
            if( Math.abs(dir[i]) > Math.abs(dir[major]) ) {
                major = i;
            }
        }
        // The start cell is given the normal facing back along the main axis of the ray.
        setNormal(major);
    }

    private void setNormal( int axis ) {
        normal.set(0, 0, 0);
        if( axis == 0 ) {
            normal.x = -step[0];
        } else if( axis == 1 ) {
            normal.y = -step[1];
        } else {
            normal.z = -step[2];
        }
    }

    @Override
    public boolean hasNext() {
        while( next == null && !done ) {
            if( started ) {
                int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
                t = tMax[axis];
                tMax[axis] += tDelta[axis];
                cell[axis] += step[axis];
                setNormal(axis);
            }
            started = true;
            if( t > maxDistance ) {
                done = true;
                break;
            }
            int value = world.getWorldCell(new Vec3d(cell[0] + 0.5, cell[1] + 0.5, cell[2] + 0.5));
            int type = MaskUtils.getType(value);
            if( type != 0 ) {
                Vec3d point = new Vec3d(origin.x + dir[0] * t, origin.y + dir[1] * t, origin.z + dir[2] * t);
                next = new Intersection(new Vec3i(cell[0], cell[1], cell[2]), type, value,
                                        normal.clone(), point, t);
            }
        }
        return next != null;
    }

    @Override
    public Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Intersection result = next;
        next = null;
        return result;
    }

    /**
     *  A non-empty cell on the ray: the cell, its type and value, the normal of the face
     *  the ray entered through and the point and distance where it entered.
     */
    public static class Intersection {
        private final Vec3i block;
        private final int type;
        private final int cellValue;
        private final Vec3d normal;
        private final Vec3d point;
        private final double distance;

        public Intersection( Vec3i block, int type, int cellValue, Vec3d normal, Vec3d point, double distance ) {
            this.block = block;
            this.type = type;
            this.cellValue = cellValue;
            this.normal = normal;
            this.point = point;
            this.distance = distance;
        }

        public Vec3i getBlock() {
            return block;
        }

        public int getType() {
            return type;
        }

        public int getCellValue() {
            return cellValue;
        }

        public Vec3d getNormal() {
            return normal;
        }

        public Vec3d getPoint() {
            return point;
        }

        public double getDistance() {
            return distance;
        }

        @Override
        public String toString() {
            return "Intersection[block=" + block + ", type=" + type + ", normal=" + normal
                    + ", point=" + point + ", distance=" + distance + "]";
        }
    }
}
