/* Stand-in for com.simsilica.mphys.RigidBody (not the real library): a physics body's position and driver. */
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A rigid body: its id, shape, position, orientation and the driver that controls it.
 */
public class RigidBody<K, S> {

    public final K id;
    public final S shape;
    public final Vec3d position = new Vec3d();
    public final Quatd orientation = new Quatd();
    private Object controlDriver;

    public RigidBody( K id, S shape ) {
        this.id = id;
        this.shape = shape;
    }

    public void setControlDriver( Object controlDriver ) {
        this.controlDriver = controlDriver;
    }

    public Object getControlDriver() {
        return controlDriver;
    }
}
