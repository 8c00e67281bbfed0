/* Stand-in for com.simsilica.lemur.component.InsetsComponent (not the real library): fixed margins around the inner layers. */
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Insets3f;

public class InsetsComponent extends AbstractGuiComponent {
    protected Insets3f insets;

    public InsetsComponent( Insets3f insets ) {
        this.insets = insets;
    }

    public Insets3f getInsets() {
        return insets;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        size.x += insets.left + insets.right;
        size.y += insets.top + insets.bottom;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        pos.x += insets.left;
        pos.y -= insets.top;
        size.x -= insets.left + insets.right;
        size.y -= insets.top + insets.bottom;
    }
}
