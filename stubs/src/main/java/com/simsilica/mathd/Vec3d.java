/* Stand-in for com.simsilica.mathd.Vec3d (not the real library): a double-precision 3-D vector. */
package com.simsilica.mathd;

import java.io.Serializable;

import com.jme3.math.Vector3f;

/**
 *  A double-precision vector with public, mutable x, y and z.
 */
public class Vec3d implements Cloneable, Serializable {

    public static final Vec3d ZERO = new Vec3d(0, 0, 0);
    public static final Vec3d UNIT_X = new Vec3d(1, 0, 0);
    public static final Vec3d UNIT_Y = new Vec3d(0, 1, 0);
    public static final Vec3d UNIT_Z = new Vec3d(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vec3d() {
    }

    public Vec3d( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3d( Vec3d v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3d( Vec3i v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3d( Vector3f v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3d set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3d set( Vec3d v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3d add( double x, double y, double z ) {
        return new Vec3d(this.x + x, this.y + y, this.z + z);
    }

    public Vec3d add( Vec3d v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3d add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3d addLocal( double x, double y, double z ) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Vec3d addLocal( Vec3d v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3d subtract( double x, double y, double z ) {
        return new Vec3d(this.x - x, this.y - y, this.z - z);
    }

    public Vec3d subtract( Vec3d v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3d subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3d subtractLocal( Vec3d v ) {
        return addLocal(-v.x, -v.y, -v.z);
    }

    public Vec3d mult( double s ) {
        return new Vec3d(x * s, y * s, z * s);
    }

    public Vec3d mult( Vec3d v ) {
        return new Vec3d(x * v.x, y * v.y, z * v.z);
    }

    public Vec3d multLocal( double s ) {
        x *= s;
        y *= s;
        z *= s;
        return this;
    }

    public Vec3d divide( double s ) {
        return new Vec3d(x / s, y / s, z / s);
    }

    public Vec3d negate() {
        return new Vec3d(-x, -y, -z);
    }

    public double dot( Vec3d v ) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vec3d cross( Vec3d v ) {
        return new Vec3d(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double lengthSq() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSq());
    }

    public double distanceSq( Vec3d v ) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance( Vec3d v ) {
        return Math.sqrt(distanceSq(v));
    }

    public Vec3d normalize() {
        double len = length();
        return len == 0 ? new Vec3d(this) : mult(1 / len);
    }

    public Vec3d normalizeLocal() {
        double len = length();
        return len == 0 ? this : multLocal(1 / len);
    }

    public Vec3d interpolateLocal( Vec3d from, Vec3d to, double mix ) {
        return set(from.x + (to.x - from.x) * mix, from.y + (to.y - from.y) * mix, from.z + (to.z - from.z) * mix);
    }

    public double get( int i ) {
        return i == 0 ? x : i == 1 ? y : z;
    }

    public Vec3d set( int i, double v ) {
        if( i == 0 ) {
            x = v;
        } else if( i == 1 ) {
            y = v;
        } else {
            z = v;
        }
        return this;
    }

    /**
     *  Returns the cell that holds this point: each coordinate rounded down.
     */
    public Vec3i floor() {
        return toVec3i();
    }

    public Vector3f toVector3f() {
        return new Vector3f((float)x, (float)y, (float)z);
    }

    public Vec3i toVec3i() {
        return new Vec3i((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
    }

    @Override
    public Vec3d clone() {
        return new Vec3d(this);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3d) ) {
            return false;
        }
        Vec3d v = (Vec3d)o;
        return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0 && Double.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "Vec3d[" + x + ", " + y + ", " + z + "]";
    }
}
