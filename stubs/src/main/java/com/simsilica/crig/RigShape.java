/* Stand-in for com.simsilica.crig.RigShape (not the real library): the shape of a rigged character model. */
package com.simsilica.crig;

import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.mblock.phys.MBlockShape;

/**
 *  A shape that is a rigged model (loaded as "<full shape name>.j3o") of some rig type.
 */
public class RigShape extends MBlockShape {

    private final SpatialRigType rigType;

    public RigShape( String shapeName, SpatialRigType rigType ) {
        super(shapeName);
        this.rigType = rigType;
    }

    public SpatialRigType getRigType() {
        return rigType;
    }
}
