/* Stand-in for com.simsilica.lemur.anim.Tweens (not the real library): delay, sequence and parallel tweens. */
package com.simsilica.lemur.anim;

/**
 *  Factory methods for tweens that combine or wait.
 */
public class Tweens {

    public static Tween delay( double length ) {
        return new AbstractTween(length) {
            protected void doInterpolate( double t ) {
            }
        };
    }

    /**
     *  Runs the tweens one after the other.
     */
    public static Tween sequence( Tween... tweens ) {
        double total = 0;
        for( Tween tween : tweens ) {
            total += tween.getLength();
        }
        return new Combined(total, tweens) {
            public boolean interpolate( double t ) {
                double start = 0;
                for( Tween tween : tweens ) {
                    if( t < start ) {
                        break;
                    }
                    tween.interpolate(Math.min(t - start, tween.getLength()));
                    start += tween.getLength();
                }
                return t < getLength();
            }
        };
    }

    /**
     *  Runs the tweens at the same time.
     */
    public static Tween parallel( Tween... tweens ) {
        double max = 0;
        for( Tween tween : tweens ) {
            max = Math.max(max, tween.getLength());
        }
        return new Combined(max, tweens) {
            public boolean interpolate( double t ) {
                for( Tween tween : tweens ) {
                    tween.interpolate(Math.min(t, tween.getLength()));
                }
                return t < getLength();
            }
        };
    }

    private static abstract class Combined implements Tween {
        private double length;
        protected Tween[] tweens;

        Combined( double length, Tween[] tweens ) {
            this.length = length;
            this.tweens = tweens;
        }

        public double getLength() {
            return length;
        }
    }
}
