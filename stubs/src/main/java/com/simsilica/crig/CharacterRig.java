/* Stand-in for com.simsilica.crig.CharacterRig (not the real library): the animation controls of a character model. */
package com.simsilica.crig;

/**
 *  Plays actions on named animation layers, blends mixes and sets layer times.
 */
public interface CharacterRig {

    public void setLayerAction( String layer, String action );

    public void setMix( String blendName, double value );

    public double getTime( String layer );

    public void setTime( String layer, double time );
}
