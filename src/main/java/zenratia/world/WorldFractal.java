package zenratia.world;

/**
 *  The seeded terrain height function of a world: fractal Brownian motion
 *  (several octaves) of 2D gradient noise.  The same seed and type always
 *  give the same terrain, another seed gives another.
 *
 *  <p>getHeight(x, z) returns the ground height in world units (one unit
 *  is one block) at the world position x, z.  Ground below SEA_LEVEL is
 *  under water.  Code that builds the world's cells fills each column
 *  from the bottom up to getHeight().</p>
 */
public class WorldFractal {

    /**
     *  Ground below this height is under water.
     */
    public static final double SEA_LEVEL = 64;

    /**
     * There are eight gradients: four along the axes and four diagonals, all of length about 1.
     * The index is the low three bits of the hash.
     */
    private static final double[] GRAD_X = { 1, -1, 0, 0, 0.7071, -0.7071, 0.7071, -0.7071 };
    private static final double[] GRAD_Z = { 0, 0, 1, -1, 0.7071, 0.7071, -0.7071, -0.7071 };

    /**
     * Terrain depends only on these fields and the hash constants below. Changing any constant
     * changes the terrain every seed gives.
     */
    private final long seed;
    private final double baseScale;
    private final int octaves;
    private final double amplitude;
    private final double bias;

    /**
     *  @param baseScale the wavelength of the lowest octave in world units.
     *  @param octaves the number of octaves, each of half the wavelength of the one before.
     *  @param amplitude how far the ground reaches above and below the sea level.
     *  @param bias shifts the normalized noise up (more land) or down (more sea).
     */
    public WorldFractal( long seed, double baseScale, int octaves, double amplitude, double bias ) {
        this.seed = seed;
        this.baseScale = baseScale;
        this.octaves = octaves;
        this.amplitude = amplitude;
        this.bias = bias;
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  Returns the ground height at world x, z, in world units.
     */
    public double getHeight( double x, double z ) {
        double sum = 0;
        double norm = 0;
        double amp = 1;
        // baseScale must not be 0. octaves must be at least 1, or norm stays 0 and the height is
        // 0/0, which is NaN.
        double freq = 1.0 / baseScale;
        for( int i = 0; i < octaves; i++ ) {
            // The lattice is shifted so that the origin is no lattice point
            // (where gradient noise is always 0).
            sum += amp * noise(x * freq + 0.37 + i * 0.193, z * freq + 0.61 + i * 0.257, i);
            // norm sums the amplitudes, so sum / norm stays in the noise range. For 3 octaves,
            // norm is 1 + 0.5 + 0.25 = 1.75.
            norm += amp;
            amp *= 0.5;
            freq *= 2;
        }
        // Example for Continents (amplitude 128, bias 0.05): a noise average of 0 gives 64 + 0.05
        // * 128 = 70.4.
        return SEA_LEVEL + (sum / norm * 2 + bias) * amplitude;
    }

    /**
     *  2D gradient noise in about -1..1, a different lattice for each octave.
     */
    private double noise( double x, double z, int octave ) {
        // floor rather than a cast, so negative coordinates round down: x = -0.25 gives ix = -1
        // and fx = 0.75.
        long ix = (long)Math.floor(x);
        long iz = (long)Math.floor(z);
        double fx = x - ix;
        double fz = z - iz;
        double n00 = grad(ix, iz, octave, fx, fz);
        double n10 = grad(ix + 1, iz, octave, fx - 1, fz);
        double n01 = grad(ix, iz + 1, octave, fx, fz - 1);
        double n11 = grad(ix + 1, iz + 1, octave, fx - 1, fz - 1);
        // fade() is 0 at 0, 0.5 at 0.5 and 1 at 1. Its slope and curvature are 0 at both ends, so
        // heights join smoothly across cell edges.
        double u = fade(fx);
        double v = fade(fz);
        double a = n00 + u * (n10 - n00);
        double b = n01 + u * (n11 - n01);
        return a + v * (b - a);
    }

    private double grad( long ix, long iz, int octave, double dx, double dz ) {
        // "& 7" gives an index from 0 to 7 even when the hash is negative.
        int g = (int)(hash(ix, iz, octave) & 7);
        return GRAD_X[g] * dx + GRAD_Z[g] * dz;
    }

    private long hash( long ix, long iz, int octave ) {
        // Long overflow wraps in Java, so these products mix the inputs without error. The octave
        // term gives each octave its own gradients.
        long h = seed * 0x9E3779B97F4A7C15L + ix * 0xC2B2AE3D27D4EB4FL
               + iz * 0x165667B19E3779F9L + octave * 0x27D4EB2F165667C5L;
        // Each xor-shift and multiply spreads every input bit over the whole value. Neighbouring
        // cells and close seeds therefore get unrelated gradients.
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }

    private static double fade( double t ) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    @Override
    public String toString() {
        return "WorldFractal[seed=" + seed + ", baseScale=" + baseScale + ", octaves=" + octaves + "]";
    }
}
