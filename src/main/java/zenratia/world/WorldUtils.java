package zenratia.world;

import java.awt.image.BufferedImage;

import com.simsilica.mathd.Vec3d;

/**
 *  Spawn search and map rendering for world fractals.
 */
public class WorldUtils {

    /**
     * The search covers up to 512 * 64 = 32768 units from the origin along each axis.
     */
    private static final double SPAWN_STEP = 64;
    private static final int SPAWN_RINGS = 512;

    /**
     *  Returns the land position nearest the origin, searched in square rings
     *  of SPAWN_STEP units, with y just above the ground.  If no land is found
     *  it returns the origin above the ground or water.
     */
    public static Vec3d findSpawn( WorldFractal fractal ) {
        // Rings are searched in order of square distance from the origin. Within a ring the order
        // follows i from -ring upward, so the hit need not be the closest by straight-line
        // distance.
        for( int ring = 0; ring <= SPAWN_RINGS; ring++ ) {
            for( int i = -ring; i <= ring; i++ ) {
                // Corners are visited twice and ring 0 four times. The full search makes 4 * 513^2
                // = 1,052,676 height calls.
                int[][] cells = { {i, -ring}, {i, ring}, {-ring, i}, {ring, i} };
                for( int[] c : cells ) {
                    double x = c[0] * SPAWN_STEP;
                    double z = c[1] * SPAWN_STEP;
                    double h = fractal.getHeight(x, z);
                    // Land must be more than 2 units above sea level.
                    if( h > WorldFractal.SEA_LEVEL + 2 ) {
                        // One unit above the rounded-up ground: h = 70.2 gives y = 72.
                        return new Vec3d(x, Math.ceil(h) + 1, z);
                    }
                }
            }
        }
        // max() keeps the fallback spawn above water.
        return new Vec3d(0, Math.ceil(Math.max(fractal.getHeight(0, 0), WorldFractal.SEA_LEVEL)) + 1, 0);
    }

    /**
     *  Renders the square [minX, minX + size] x [minZ, minZ + size] as ARGB8
     *  bytes (A, R, G, B per pixel), imageSize * imageSize * 4 bytes.  Row r
     *  is z = minZ + r * size / imageSize, so the first row is the image's
     *  bottom row in a jME texture.
     */
    public static byte[] createPreview( WorldFractal fractal, int imageSize, double minX, double minZ, double size ) {
        int[] argb = renderMap(fractal, imageSize, minX, minZ, size);
        // Four bytes per pixel, in A, R, G, B order.
        byte[] result = new byte[argb.length * 4];
        for( int i = 0; i < argb.length; i++ ) {
            int c = argb[i];
            // The byte cast keeps the low 8 bits of each shifted value.
            result[i * 4] = (byte)(c >>> 24);
            result[i * 4 + 1] = (byte)(c >>> 16);
            result[i * 4 + 2] = (byte)(c >>> 8);
            result[i * 4 + 3] = (byte)c;
        }
        return result;
    }

    /**
     *  Renders the same map as createPreview() into an AWT image, row r
     *  of the image again being z = minZ + r * size / imageSize.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, int imageSize, double minX, double minZ, double size ) {
        int[] argb = renderMap(fractal, imageSize, minX, minZ, size);
        BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        // AWT row 0 is the top of the image, so here minZ is at the top, unlike in a jME texture.
        image.setRGB(0, 0, imageSize, imageSize, argb, 0, imageSize);
        return image;
    }

    /**
     *  Colours each pixel by height, see mapColor().
     */
    private static int[] renderMap( WorldFractal fractal, int imageSize, double minX, double minZ, double size ) {
        // Example: 65536 units over 512 pixels gives a step of 128.
        double step = size / imageSize;
        // One extra sample per row, so the last pixel also has its +x neighbour. For 512 pixels
        // that is 512 * 513 heights.
        double[] heights = new double[imageSize * (imageSize + 1)];
        for( int r = 0; r < imageSize; r++ ) {
            for( int c = 0; c <= imageSize; c++ ) {
                heights[r * (imageSize + 1) + c] = fractal.getHeight(minX + c * step, minZ + r * step);
            }
        }
        int[] result = new int[imageSize * imageSize];
        for( int r = 0; r < imageSize; r++ ) {
            for( int c = 0; c < imageSize; c++ ) {
                result[r * imageSize + c] = mapColor(heights[r * (imageSize + 1) + c],
                                                     heights[r * (imageSize + 1) + c + 1], step);
            }
        }
        return result;
    }

    /**
     *  The opaque ARGB map colour of ground at height h: water blue by depth
     *  below the sea level, then sand, grass, rock, snow.  Land is shaded by
     *  its slope toward the height next, step units further in +x.
     */
    public static int mapColor( double h, double next, double step ) {
        double e = h - WorldFractal.SEA_LEVEL;
        double red, green, blue;
        if( e < 0 ) {
            // Water 64 or more units deep gets the darkest blue. At e = -32, d is 0.5 and the
            // colour is 37.5, 80, 145.
            double d = Math.min(1, -e / 64);
            red = 60 - 45 * d;
            green = 120 - 80 * d;
            blue = 190 - 90 * d;
        } else {
            if( e < 3 ) {
                red = 215; green = 200; blue = 140;
            } else if( e < 50 ) {
                // Grass darkens with height: green is 150 at sea level and 101 at e = 49.
                red = 80; green = 150 - e; blue = 60;
            } else if( e < 90 ) {
                red = 125; green = 105; blue = 80;
            } else {
                red = 240; green = 240; blue = 245;
            }
            // Ground rising toward +x is brighter. Example: step 128 and a rise of 8 gives 1.5,
            // clamped to 1.3.
            double shade = Math.max(0.6, Math.min(1.3, 1 + (next - h) * 8 / step));
            red *= shade;
            green *= shade;
            blue *= shade;
        }
        // Alpha is always ff. Shaded channels can exceed 255 (snow 245 * 1.3 = 318.5), hence the
        // clamp.
        return 0xff000000 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    private static int clamp( double v ) {
        // The int cast truncates: 37.5 becomes 37.
        return (int)Math.max(0, Math.min(255, v));
    }
}
