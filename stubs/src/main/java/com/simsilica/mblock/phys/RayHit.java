/* Stand-in for com.simsilica.mblock.phys.RayHit (not the real library): where a ray hits a collider. */
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;

/**
 *  The hit of a ray: distance along the (unnormalized) direction, contact point and
 *  the normal of the face that was hit.
 */
public class RayHit {
    public double distance;
    public Vec3d point = new Vec3d();
    public Vec3d normal = new Vec3d();

    @Override
    public String toString() {
        return "RayHit[distance=" + distance + ", point=" + point + ", normal=" + normal + "]";
    }
}
