/*
 * Stand-in for com.simsilica.lemur.component.DynamicInsetsComponent (not the real library): spreads
 * the room beyond the inner layers' preferred size over the four sides by the given weights
 * (0.5 on each side centres the content).
 */
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Insets3f;

public class DynamicInsetsComponent extends InsetsComponent {

    public DynamicInsetsComponent( float top, float left, float bottom, float right ) {
        super(new Insets3f(top, left, bottom, right));
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        Vector3f pref = getGuiControl().getPreferredSizeBelow(this);
        float xExtra = Math.max(0, size.x - pref.x);
        float yExtra = Math.max(0, size.y - pref.y);
        float xw = insets.left + insets.right;
        float yw = insets.top + insets.bottom;
        float left = xw == 0 ? 0 : xExtra * insets.left / xw;
        float right = xw == 0 ? 0 : xExtra * insets.right / xw;
        float top = yw == 0 ? 0 : yExtra * insets.top / yw;
        float bottom = yw == 0 ? 0 : yExtra * insets.bottom / yw;
        pos.x += left;
        pos.y -= top;
        size.x -= left + right;
        size.y -= top + bottom;
    }
}
