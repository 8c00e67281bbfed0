/* Stand-in for com.simsilica.mathd.Vec3i (not the real library): an integer 3-D vector. */
package com.simsilica.mathd;

import java.io.Serializable;

import com.jme3.math.Vector3f;

/**
 *  An integer vector with public, mutable x, y and z.
 */
public class Vec3i implements Cloneable, Serializable {

    public int x;
    public int y;
    public int z;

    public Vec3i() {
    }

    public Vec3i( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i( Vec3i v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3i( Vec3d v ) {
        this((int)Math.floor(v.x), (int)Math.floor(v.y), (int)Math.floor(v.z));
    }

    public Vec3i set( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3i set( Vec3i v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3i add( int x, int y, int z ) {
        return new Vec3i(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3i addLocal( int x, int y, int z ) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Vec3i addLocal( Vec3i v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3i subtract( int x, int y, int z ) {
        return new Vec3i(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3i subtractLocal( Vec3i v ) {
        return addLocal(-v.x, -v.y, -v.z);
    }

    public Vec3i mult( int s ) {
        return new Vec3i(x * s, y * s, z * s);
    }

    public Vec3i negate() {
        return new Vec3i(-x, -y, -z);
    }

    public int get( int i ) {
        return i == 0 ? x : i == 1 ? y : z;
    }

    public double length() {
        return Math.sqrt((double)x * x + (double)y * y + (double)z * z);
    }

    public Vec3d toVec3d() {
        return new Vec3d(x, y, z);
    }

    public Vector3f toVector3f() {
        return new Vector3f(x, y, z);
    }

    @Override
    public Vec3i clone() {
        return new Vec3i(this);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3i) ) {
            return false;
        }
        Vec3i v = (Vec3i)o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Vec3i[" + x + ", " + y + ", " + z + "]";
    }
}
