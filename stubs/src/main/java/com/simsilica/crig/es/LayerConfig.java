/* Stand-in for com.simsilica.crig.es.LayerConfig (not the real library): an animation layer and its actions. */
package com.simsilica.crig.es;

import java.io.Serializable;

/**
 *  An animation layer and the actions it can play; a mix value picks an action by index.
 */
public class LayerConfig implements Serializable {

    private String layer;
    private String[] actions;

    protected LayerConfig() {
    }

    public LayerConfig( String layer, String... actions ) {
        this.layer = layer;
        this.actions = actions;
    }

    public String getLayer() {
        return layer;
    }

    /**
     *  The action at the rounded value, clamped to the list; null if there are none.
     */
    public String getAction( double value ) {
        if( actions.length == 0 ) {
            return null;
        }
        int i = (int)Math.round(value);
        return actions[Math.max(0, Math.min(actions.length - 1, i))];
    }
}
