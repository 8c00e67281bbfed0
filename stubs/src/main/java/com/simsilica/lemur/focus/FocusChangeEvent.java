/* Stand-in for com.simsilica.lemur.focus.FocusChangeEvent (not the real library). */
package com.simsilica.lemur.focus;

import com.jme3.scene.Spatial;

public class FocusChangeEvent {
    private final Spatial source;

    public FocusChangeEvent( Spatial source ) {
        this.source = source;
    }

    public Spatial getSource() {
        return source;
    }
}
