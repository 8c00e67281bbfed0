/* Stand-in for com.simsilica.lemur.Insets3f (not the real library): top/left/bottom/right margins. */
package com.simsilica.lemur;

public class Insets3f {
    public float top, left, bottom, right;

    public Insets3f( float top, float left, float bottom, float right ) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public String toString() {
        return "Insets3f[" + top + ", " + left + ", " + bottom + ", " + right + "]";
    }
}
