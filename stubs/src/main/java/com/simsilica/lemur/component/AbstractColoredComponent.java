/* Part of the GUI toolkit stand-in (not the real library): the colour and alpha that coloured layers share. */
package com.simsilica.lemur.component;

import com.jme3.math.ColorRGBA;

/**
 *  Keeps a layer's colour and alpha; resetColor() applies their product
 *  (colorWithAlpha()) to whatever the layer draws.
 */
public abstract class AbstractColoredComponent extends AbstractGuiComponent implements ColoredComponent {
    protected ColorRGBA color = ColorRGBA.White.clone();
    protected float alpha = 1;

    @Override
    public void setColor( ColorRGBA c ) {
        this.color = c.clone();
        resetColor();
    }

    @Override
    public ColorRGBA getColor() {
        return color;
    }

    @Override
    public void setAlpha( float f ) {
        this.alpha = f;
        resetColor();
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    /** The colour with its alpha multiplied by the layer's alpha. */
    protected ColorRGBA colorWithAlpha() {
        ColorRGBA c = color.clone();
        c.a *= alpha;
        return c;
    }

    protected abstract void resetColor();
}
