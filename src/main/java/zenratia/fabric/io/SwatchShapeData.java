package zenratia.fabric.io;

import com.jme3.network.serializing.Serializable;

import java.util.List;

/**
 *  The swatch outlines as the data session sends them: for each outline
 *  its type, variation, the cell sides that can be hard edges (letters of
 *  "NESW") and three cut values a, b, c (all 0 for no cut; see SwatchShape).
 *  Plain fields so that it can be sent as a network message field.
 */
@Serializable
public class SwatchShapeData {

    public static final String RESOURCE = "/zenratia/swatch-shapes.txt";

    public String[] types;
    public String[] variations;
    public String[] edges;
    public float[] cuts;

    public SwatchShapeData() {
    }

    /**
     *  Reads the outlines from the RESOURCE file, one a line:
     *  type variation edges [a b c]
     */
    public static SwatchShapeData load() {
        List<String[]> lines = FabricTypeData.readLines(RESOURCE);
        SwatchShapeData result = new SwatchShapeData();
        result.types = new String[lines.size()];
        result.variations = new String[lines.size()];
        result.edges = new String[lines.size()];
        // Three cut values per outline, flat: outline i keeps a, b, c at cuts[i * 3] to cuts[i * 3
        // + 2], so outline 2 uses indexes 6, 7 and 8.
        result.cuts = new float[lines.size() * 3];
        for( int i = 0; i < lines.size(); i++ ) {
            String[] line = lines.get(i);
            // Each line needs at least the three fields type, variation and edges; a shorter line
            // throws ArrayIndexOutOfBoundsException.
            result.types[i] = line[0];
            result.variations[i] = line[1];
            result.edges[i] = line[2];
            // Missing cut values stay 0, the array default, which means no cut; fields past the
            // sixth are ignored.
            for( int j = 0; j < 3 && 3 + j < line.length; j++ ) {
                result.cuts[i * 3 + j] = Float.parseFloat(line[3 + j]);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "SwatchShapeData[" + (types == null ? 0 : types.length) + " outlines]";
    }
}
