package zenratia.world;

import java.util.Arrays;
import java.util.List;

/**
 *  Creates the terrain fractal of a world from its fractal type and seed.
 */
public class WorldFractalFactory {

    public static final String CONTINENTS = "Continents";
    public static final String ISLANDS = "Islands";

    /**
     * Fixed-size list: callers cannot add or remove types. The first entry is the type that
     * create() falls back to.
     */
    private static final List<String> TYPES = Arrays.asList(CONTINENTS, ISLANDS);

    public static List<String> getFractalTypes() {
        return TYPES;
    }

    /**
     *  Returns the fractal of the world's type and seed.  An unknown type
     *  gives the first type's fractal.
     */
    public static WorldFractal create( WorldInfo info ) {
        // Any other name, null included, falls through to the Continents fractal.
        if( ISLANDS.equals(info.getFractalName()) ) {
            // Islands: a shorter wavelength, a lower amplitude and a negative bias for more sea.
            // The smallest octave is 4096 / 2^8 = 16 units.
            return new WorldFractal(info.getSeed(), 4096, 9, 96, -0.2);
        }
        return createSample(info.getSeed());
    }

    /**
     *  Returns the first type's fractal for the seed.
     */
    public static WorldFractal createSample( long seed ) {
        // Continents: the smallest of 11 octaves has a wavelength of 16384 / 2^10 = 16 units.
        return new WorldFractal(seed, 16384, 11, 128, 0.05);
    }
}
