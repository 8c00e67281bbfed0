/* Stand-in for com.simsilica.crig.jme.SpatialRigType (not the real library): prepares loaded models of a rig type. */
package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;

/**
 *  A rig type for jME models.  This stand-in's models need no preparation.
 */
public class SpatialRigType {

    public void configureSpatial( Spatial spatial ) {
    }
}
