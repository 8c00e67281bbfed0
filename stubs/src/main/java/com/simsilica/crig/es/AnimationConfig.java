/* Stand-in for com.simsilica.crig.es.AnimationConfig (not the real library): the animation setup of a body. */
package com.simsilica.crig.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Which entity's model is animated and its layers and mixes.  The body's
 *  BodyPosition carries the mix values (rotation) and layer times (position).
 */
public class AnimationConfig implements EntityComponent {

    private EntityId target;
    private LayerConfig[] layers;
    private MixConfig[] mixes;

    protected AnimationConfig() {
    }

    public AnimationConfig( EntityId target, LayerConfig[] layers, MixConfig[] mixes ) {
        this.target = target;
        this.layers = layers;
        this.mixes = mixes;
    }

    public EntityId getTarget() {
        return target;
    }

    public LayerConfig[] getLayers() {
        return layers;
    }

    public MixConfig[] getMixes() {
        return mixes;
    }
}
