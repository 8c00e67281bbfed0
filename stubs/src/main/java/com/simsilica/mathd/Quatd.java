/* Stand-in for com.simsilica.mathd.Quatd (not the real library): a double-precision quaternion. */
package com.simsilica.mathd;

import java.io.Serializable;

import com.jme3.math.Quaternion;

/**
 *  A double-precision rotation quaternion with public x, y, z and w.
 */
public class Quatd implements Cloneable, Serializable {

    public double x;
    public double y;
    public double z;
    public double w = 1;

    public Quatd() {
    }

    public Quatd( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quatd( Quatd q ) {
        this(q.x, q.y, q.z, q.w);
    }

    public Quatd( Quaternion q ) {
        this(q.getX(), q.getY(), q.getZ(), q.getW());
    }

    public Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    public Quatd set( Quaternion q ) {
        return set(q.getX(), q.getY(), q.getZ(), q.getW());
    }

    /**
     *  Sets this rotation from angles in radians about x, y and z, applied in the order
     *  z, x, y as jME's Quaternion.fromAngles does.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        double a = xAngle * 0.5, b = yAngle * 0.5, c = zAngle * 0.5;
        double sx = Math.sin(a), cx = Math.cos(a);
        double sy = Math.sin(b), cy = Math.cos(b);
        double sz = Math.sin(c), cz = Math.cos(c);
        double cycz = cy * cz, sysz = sy * sz, cysz = cy * sz, sycz = sy * cz;
        return set(cycz * sx + sysz * cx, sycz * cx + cysz * sx, cysz * cx - sycz * sx, cycz * cx - sysz * sx);
    }

    public Quatd fromAngles( double[] angles ) {
        return fromAngles(angles[0], angles[1], angles[2]);
    }

    public Quatd fromAngleAxis( double angle, Vec3d axis ) {
        Vec3d n = axis.normalize();
        double s = Math.sin(angle * 0.5);
        return set(n.x * s, n.y * s, n.z * s, Math.cos(angle * 0.5));
    }

    /**
     * This stub goes through jME's float Quaternion and back, so the angles carry only float
     * precision, unlike the library's Quatd, which works them out in double.
     */
    public double[] toAngles( double[] angles ) {
        if( angles == null ) {
            angles = new double[3];
        }
        Quaternion q = toQuaternion();
        float[] f = q.toAngles(null);
        angles[0] = f[0];
        angles[1] = f[1];
        angles[2] = f[2];
        return angles;
    }

    public Quatd mult( Quatd q ) {
        return new Quatd(x * q.w + y * q.z - z * q.y + w * q.x,
                         -x * q.z + y * q.w + z * q.x + w * q.y,
                         x * q.y - y * q.x + z * q.w + w * q.z,
                         -x * q.x - y * q.y - z * q.z + w * q.w);
    }

    public Quatd multLocal( Quatd q ) {
        return set(mult(q));
    }

    public Vec3d mult( Vec3d v ) {
        // v' = v + 2w(u x v) + 2u x (u x v)
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return new Vec3d(v.x + w * tx + (y * tz - z * ty),
                         v.y + w * ty + (z * tx - x * tz),
                         v.z + w * tz + (x * ty - y * tx));
    }

    public Vec3d mult( Vec3d v, Vec3d result ) {
        Vec3d r = mult(v);
        if( result == null ) {
            return r;
        }
        return result.set(r);
    }

    public double get( int i ) {
        return i == 0 ? x : i == 1 ? y : i == 2 ? z : w;
    }

    public Quatd set( int i, double v ) {
        if( i == 0 ) {
            x = v;
        } else if( i == 1 ) {
            y = v;
        } else if( i == 2 ) {
            z = v;
        } else {
            w = v;
        }
        return this;
    }

    public Quatd inverse() {
        double n = x * x + y * y + z * z + w * w;
        if( n == 0 ) {
            return new Quatd();
        }
        return new Quatd(-x / n, -y / n, -z / n, w / n);
    }

    public Quatd normalizeLocal() {
        double n = Math.sqrt(x * x + y * y + z * z + w * w);
        return n == 0 ? this : set(x / n, y / n, z / n, w / n);
    }

    /**
     * Here too the stub uses jME's float Quaternion, so t and the result are cut to float
     * precision, while the library's Quatd interpolates in double.
     */
    public Quatd slerpLocal( Quatd to, double t ) {
        Quaternion q = toQuaternion();
        q.slerp(to.toQuaternion(), (float)t);
        return set(q);
    }

    public Vec3d getRotationColumn( int i ) {
        return mult(i == 0 ? Vec3d.UNIT_X : i == 1 ? Vec3d.UNIT_Y : Vec3d.UNIT_Z);
    }

    public Quaternion toQuaternion() {
        return new Quaternion((float)x, (float)y, (float)z, (float)w);
    }

    @Override
    public Quatd clone() {
        return new Quatd(this);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Quatd) ) {
            return false;
        }
        Quatd q = (Quatd)o;
        return Double.compare(x, q.x) == 0 && Double.compare(y, q.y) == 0
            && Double.compare(z, q.z) == 0 && Double.compare(w, q.w) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z, w);
    }

    @Override
    public String toString() {
        return "Quatd[" + x + ", " + y + ", " + z + ", " + w + "]";
    }
}
