/* Stand-in for com.simsilica.crig.jme.AnimComposerRig (not the real library): a character rig on a jME model. */
package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import java.util.HashMap;
import java.util.Map;

/**
 *  A character rig for a model.  This stand-in keeps the actions, mixes and times it is
 *  given and plays nothing.
 */
public class AnimComposerRig implements CharacterRig {

    private final Map<String, String> actions = new HashMap<>();
    private final Map<String, Double> mixes = new HashMap<>();
    private final Map<String, Double> times = new HashMap<>();

    public static AnimComposerRig createRig( Spatial model ) {
        return new AnimComposerRig();
    }

    @Override
    public void setLayerAction( String layer, String action ) {
        actions.put(layer, action);
    }

    @Override
    public void setMix( String blendName, double value ) {
        mixes.put(blendName, value);
    }

    @Override
    public double getTime( String layer ) {
        return times.getOrDefault(layer, 0.0);
    }

    @Override
    public void setTime( String layer, double time ) {
        times.put(layer, time);
    }
}
