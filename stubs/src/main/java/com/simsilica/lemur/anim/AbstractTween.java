/* Stand-in for com.simsilica.lemur.anim.AbstractTween (not the real library): a tween that hands 0..1 to doInterpolate. */
package com.simsilica.lemur.anim;

/**
 *  Base tween: maps the time to 0..1 of its length and calls doInterpolate().
 */
public abstract class AbstractTween implements Tween {

    private double length;

    protected AbstractTween( double length ) {
        this.length = length;
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public boolean interpolate( double t ) {
        double part = length <= 0 ? 1 : Math.max(0, Math.min(1, t / length));
        doInterpolate(part);
        return t < length;
    }

    /**
     *  t runs from 0 to 1.
     */
    protected abstract void doInterpolate( double t );
}
