/* Stand-in for com.simsilica.mblock.LightUtils (not the real library): packed light levels. */
package com.simsilica.mblock;

/**
 *  Packs red, green, blue and sun light levels (0-15 each) into one int, four bits
 *  each: red in bits 12-15, green 8-11, blue 4-7, sun 0-3.
 */
public class LightUtils {

    public static final int DIRECT_SUN = toLight(0, 0, 0, 15);

    public static int toLight( int red, int green, int blue, int sun ) {
        return (red & 0xf) << 12 | (green & 0xf) << 8 | (blue & 0xf) << 4 | (sun & 0xf);
    }

    public static int red( int light ) {
        return (light >> 12) & 0xf;
    }

    public static int green( int light ) {
        return (light >> 8) & 0xf;
    }

    public static int blue( int light ) {
        return (light >> 4) & 0xf;
    }

    public static int sun( int light ) {
        return light & 0xf;
    }
}
