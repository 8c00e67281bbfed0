package zenratia.fabric;

import com.jme3.math.Vector3f;
import com.simsilica.mblock.Direction;

/**
 *  The outline of a swatch within its cell: the unit square, optionally cut
 *  by the line a*u + b*v = c (the covered side is a*u + b*v <= c), with u
 *  running west to east and v north to south.  Of the cell sides the outline
 *  has, those in the edge mask are hard: they stay flat so the swatch joins
 *  its neighbour.  Every other edge, the cut included, is rounded off by
 *  tilting the normals near it.
 */
public class SwatchShape {

    /**
     * Width of the rounded band inside a soft edge, in cell units: about 5 of 32 pixels.
     */
    private static final float BEVEL = 0.15f;

    /**
     * This order must match SIDE_LINES and the N, E, S, W order used in SwatchShapeIndex.toMask().
     */
    private static final Direction[] SIDES = {
        Direction.North, Direction.East, Direction.South, Direction.West
    };
    // Outward normal (u, v) and offset of each side, in the order of SIDES
    private static final float[][] SIDE_LINES = {
        {0, -1, 0}, {1, 0, 1}, {0, 1, 1}, {-1, 0, 0}
    };

    private String type;
    private String variation;
    private int sides;
    private int edgeMask;
    private float[] cut;

    public SwatchShape( String type, String variation, int sides, int edgeMask, float[] cut ) {
        this.type = type;
        this.variation = variation;
        this.sides = sides;
        this.edgeMask = edgeMask;
        this.cut = cut;
    }

    public String getType() {
        return type;
    }

    public String getVariation() {
        return variation;
    }

    public int getEdgeMask() {
        return edgeMask;
    }

    /**
     *  Returns the coverage (0..1) of the pixel centred at u, v that is
     *  'pixel' cell units wide, and sets normal to the unpacked tangent
     *  space normal there.
     */
    public float sample( float u, float v, float pixel, Vector3f normal ) {
        normal.set(0, 0, 1);
        float alpha = 1;
        for( int i = 0; i < SIDES.length; i++ ) {
            int bit = SIDES[i].getBitMask();
            // Only sides the outline has and that are not hard get a bevel.
            if( (sides & bit) != 0 && (edgeMask & bit) == 0 ) {
                bevel(SIDE_LINES[i], u, v, normal);
            }
        }
        if( cut != null ) {
            // Normalizing makes dist a distance in cell units. len is never 0 from
            // SwatchShapeIndex, which drops cuts with a and b both 0.
            float len = (float)Math.sqrt(cut[0] * cut[0] + cut[1] * cut[1]);
            float[] line = {cut[0] / len, cut[1] / len, cut[2] / len};
            float dist = line[2] - (line[0] * u + line[1] * v);
            // Coverage ramps over one pixel across the line. For example, a centre a quarter pixel
            // inside gives 0.75, and one on the line gives 0.5.
            alpha = Math.max(0, Math.min(1, dist / pixel + 0.5f));
            bevel(line, u, v, normal);
        }
        // Bevels added to x and y, so the normal must be scaled back to unit length.
        normal.normalizeLocal();
        return alpha;
    }

    private void bevel( float[] line, float u, float v, Vector3f normal ) {
        float dist = line[2] - (line[0] * u + line[1] * v);
        // Only points on the covered side within BEVEL of the line tilt, fully at the line. For
        // example, dist 0.075 gives tilt 0.5.
        if( dist >= 0 && dist < BEVEL ) {
            float tilt = 1 - dist / BEVEL;
            // Tilts toward the edge's outward normal, so the surface appears to fall away there.
            normal.x += line[0] * tilt;
            normal.y += line[1] * tilt;
        }
    }

    @Override
    public String toString() {
        return "SwatchShape[" + type + ", " + variation + ", edges:" + Integer.toBinaryString(edgeMask) + "]";
    }
}
