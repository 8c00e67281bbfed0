/*
 * Static, synchronized registry of swatch shapes, filled by initialize() and read by index. The
 * index of a shape is its position in the list, so indices depend on the order outlines appear in
 * the data and on how many edge combinations each has. reset() must run before rebuilding, because
 * initialize() only appends.
 */
package zenratia.fabric;

import com.simsilica.mblock.Direction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import zenratia.fabric.io.SwatchShapeData;

/**
 *  The global swatch shapes by index, built from the data session's
 *  SwatchShapeData.  Each outline in the data becomes one shape for every
 *  combination of its hard edges, the one without hard edges first.
 */
public class SwatchShapeIndex {

    /**
     * Shared by all callers; every public method locks on the class.
     */
    private static List<SwatchShape> shapes = new ArrayList<>();

    public static synchronized void reset() {
        shapes.clear();
    }

    /**
     * Appends to the existing list; calling it twice without reset() repeats all shapes and shifts
     * no earlier indices.
     */
    public static synchronized void initialize( SwatchShapeData data ) {
        for( int i = 0; i < data.types.length; i++ ) {
            // Sides the outline has, as a Direction bit mask.
            int available = toMask(data.edges[i]);
            float[] cut = null;
            // The cuts array holds three floats per outline; a cut is kept only when its line has
            // a nonzero direction, so a cut of 0, 0, c means no cut.
            if( data.cuts[i * 3] != 0 || data.cuts[i * 3 + 1] != 0 ) {
                cut = new float[] {data.cuts[i * 3], data.cuts[i * 3 + 1], data.cuts[i * 3 + 2]};
            }
            // Counts from 0 up to the available mask and keeps only submasks, so mask 0 comes
            // first; an outline with two sides gets four shapes, with four sides sixteen.
            for( int mask = 0; mask <= available; mask++ ) {
                if( (mask & ~available) == 0 ) {
                    shapes.add(new SwatchShape(data.types[i], data.variations[i], available, mask, cut));
                }
            }
        }
    }

    /**
     * Each of the letters N, E, S, W anywhere in the string adds that side; order and any other
     * characters are ignored.
     */
    private static int toMask( String edges ) {
        Direction[] sides = {Direction.North, Direction.East, Direction.South, Direction.West};
        int mask = 0;
        for( int i = 0; i < sides.length; i++ ) {
            if( edges.indexOf("NESW".charAt(i)) >= 0 ) {
                mask |= sides[i].getBitMask();
            }
        }
        return mask;
    }

    public static synchronized SwatchShape get( int index ) {
        if( index < 0 || index >= shapes.size() ) {
            return null;
        }
        return shapes.get(index);
    }

    public static synchronized int getShapeCount() {
        return shapes.size();
    }

    /**
     *  Returns the index of the first shape of that type and variation,
     *  the one without hard edges, or -1.
     */
    public static synchronized int findBaseShape( String type, String variation ) {
        // Because mask 0 is added first for each outline, the first match is the shape without
        // hard edges.
        for( int i = 0; i < shapes.size(); i++ ) {
            SwatchShape shape = shapes.get(i);
            if( Objects.equals(type, shape.getType()) && Objects.equals(variation, shape.getVariation()) ) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized Collection<String> getTypes() {
        Collection<String> result = new LinkedHashSet<>();
        for( SwatchShape shape : shapes ) {
            result.add(shape.getType());
        }
        return result;
    }

    /**
     * Distinct variations of the type in index order; an unknown type gives an empty collection.
     */
    public static synchronized Collection<String> getVariations( String type ) {
        Collection<String> result = new LinkedHashSet<>();
        for( SwatchShape shape : shapes ) {
            if( Objects.equals(type, shape.getType()) ) {
                result.add(shape.getVariation());
            }
        }
        return result;
    }

    /**
     *  Every shape of that type and variation, one per edge mask.
     */
    public static synchronized Iterable<SwatchShape> getEdgeMasks( String type, String variation ) {
        // Returned in index order, starting with the shape without hard edges.
        List<SwatchShape> result = new ArrayList<>();
        for( SwatchShape shape : shapes ) {
            if( Objects.equals(type, shape.getType()) && Objects.equals(variation, shape.getVariation()) ) {
                result.add(shape);
            }
        }
        return result;
    }
}
