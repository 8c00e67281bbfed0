/* Stand-in for com.simsilica.lemur.component.ColoredComponent (not the real library): a layer with a colour. */
package com.simsilica.lemur.component;

import com.jme3.math.ColorRGBA;

public interface ColoredComponent {
    void setColor( ColorRGBA c );

    ColorRGBA getColor();

    void setAlpha( float f );

    float getAlpha();
}
