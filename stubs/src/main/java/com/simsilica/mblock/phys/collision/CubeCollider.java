/* Stand-in for com.simsilica.mblock.phys.collision.CubeCollider (not the real library): an axis aligned box collider. */
package com.simsilica.mblock.phys.collision;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.Direction;
import com.simsilica.mblock.phys.RayHit;

/**
 *  A box from min to max in cell units.
 */
public class CubeCollider {

    public static final CubeCollider UNIT = new CubeCollider(new Vec3d(0, 0, 0), new Vec3d(1, 1, 1));

    private final Vec3d min;
    private final Vec3d max;

    public CubeCollider( Vec3d min, Vec3d max ) {
        this.min = min;
        this.max = max;
    }

    /**
     *  Casts a ray from origin along dir (cell relative) and returns where it enters the box,
     *  or null if it misses or enters through a face whose Direction bit is not in faceMask.
     *  The result goes into store when given.
     */
    public RayHit getHit( Vec3d origin, Vec3d dir, int faceMask, RayHit store ) {
        double tNear = Double.NEGATIVE_INFINITY;
        double tFar = Double.POSITIVE_INFINITY;
        int axis = -1;
        for( int i = 0; i < 3; i++ ) {
            double o = origin.get(i);
            double d = dir.get(i);
            if( d == 0 ) {
                if( o < min.get(i) || o > max.get(i) ) {
                    return null;
                }
                continue;
            }
            double t1 = (min.get(i) - o) / d;
            double t2 = (max.get(i) - o) / d;
            if( t1 > t2 ) {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if( t1 > tNear ) {
                tNear = t1;
                axis = i;
            }
            tFar = Math.min(tFar, t2);
        }
        if( axis < 0 || tNear > tFar || tNear < 0 ) {
            return null;
        }
        Vec3d normal = new Vec3d();
        double sign = dir.get(axis) > 0 ? -1 : 1;
        Direction face;
        switch( axis ) {
            case 0:
                normal.x = sign;
                face = sign > 0 ? Direction.East : Direction.West;
                break;
            case 1:
                normal.y = sign;
                face = sign > 0 ? Direction.Up : Direction.Down;
                break;
            default:
                normal.z = sign;
                face = sign > 0 ? Direction.South : Direction.North;
                break;
        }
        if( (faceMask & face.getBitMask()) == 0 ) {
            return null;
        }
        RayHit result = store != null ? store : new RayHit();
        result.distance = tNear;
        result.point = origin.add(dir.mult(tNear));
        result.normal = normal;
        return result;
    }
}
