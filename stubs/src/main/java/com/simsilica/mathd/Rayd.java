/* Stand-in for com.simsilica.mathd.Rayd (not the real library): a double-precision ray. */
package com.simsilica.mathd;

/**
 *  A ray from an origin along a direction, with a limit on its length.
 */
public class Rayd {

    private Vec3d origin;
    private Vec3d direction;
    private double limit = Double.POSITIVE_INFINITY;

    public Rayd( Vec3d origin, Vec3d direction ) {
        this.origin = origin;
        this.direction = direction;
    }

    public Rayd( Vec3d origin, Vec3d direction, double limit ) {
        this(origin, direction);
        this.limit = limit;
    }

    public Vec3d getOrigin() {
        return origin;
    }

    public Vec3d getDirection() {
        return direction;
    }

    public void setLimit( double limit ) {
        this.limit = limit;
    }

    public double getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "Rayd[" + origin + ", " + direction + ", limit=" + limit + "]";
    }
}
