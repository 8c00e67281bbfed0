/* Stand-in for com.simsilica.mworld.view.FogSettings (not the real library): shared fog settings. */
package com.simsilica.mworld.view;

/**
 *  The fog distance that the world views share (kept on the blackboard).
 */
public class FogSettings {

    private float fogDistance;

    public void setFogDistance( float fogDistance ) {
        this.fogDistance = fogDistance;
    }

    public float getFogDistance() {
        return fogDistance;
    }
}
