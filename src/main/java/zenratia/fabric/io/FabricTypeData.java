package zenratia.fabric.io;

import com.jme3.network.serializing.Serializable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 *  The fabric types as the data session sends them: for each type its id,
 *  name, variation and VALUE_COUNT values (red, green, blue, shine and
 *  weave size).  Plain fields so that it can be sent as a network message
 *  field.
 */
@Serializable
public class FabricTypeData {

    /**
     * The leading '/' makes this an absolute classpath path.
     */
    public static final String RESOURCE = "/zenratia/fabric-types.txt";
    /**
     * FabricTypeIndex reads values at i * VALUE_COUNT, so the layout here and there must agree.
     */
    public static final int VALUE_COUNT = 5;

    public int[] ids;
    public String[] names;
    public String[] variations;
    public float[] values;

    public FabricTypeData() {
    }

    /**
     *  Reads the fabric types from the RESOURCE file, one type a line:
     *  id name variation red green blue shine weave
     */
    public static FabricTypeData load() {
        List<String[]> lines = readLines(RESOURCE);
        FabricTypeData result = new FabricTypeData();
        result.ids = new int[lines.size()];
        result.names = new String[lines.size()];
        result.variations = new String[lines.size()];
        // Flat array, so line i's values start at i * VALUE_COUNT.
        result.values = new float[lines.size() * VALUE_COUNT];
        for( int i = 0; i < lines.size(); i++ ) {
            String[] line = lines.get(i);
            // A line with fewer than 8 words throws ArrayIndexOutOfBoundsException, and a bad
            // number throws NumberFormatException. Extra words are ignored.
            result.ids[i] = Integer.parseInt(line[0]);
            result.names[i] = line[1];
            result.variations[i] = line[2];
            for( int j = 0; j < VALUE_COUNT; j++ ) {
                result.values[i * VALUE_COUNT + j] = Float.parseFloat(line[3 + j]);
            }
        }
        return result;
    }

    /**
     *  Returns the words of each line of the resource, skipping blank
     *  lines and '#' comments.
     */
    static List<String[]> readLines( String resource ) {
        List<String[]> result = new ArrayList<>();
        try( InputStream in = FabricTypeData.class.getResourceAsStream(resource) ) {
            // getResourceAsStream() returns null for a missing resource instead of throwing.
            if( in == null ) {
                throw new IllegalArgumentException("Resource not found:" + resource);
            }
            // Read as UTF-8 whatever the platform default is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while( (line = reader.readLine()) != null ) {
                line = line.trim();
                // Only whole-line comments are skipped: a '#' after the first word is kept as a
                // word.
                if( !line.isEmpty() && !line.startsWith("#") ) {
                    // Splits on runs of whitespace, so names and variations cannot contain spaces.
                    result.add(line.split("\\s+"));
                }
            }
        } catch( IOException e ) {
            // Rethrown unchecked so that load() needs no throws clause.
            throw new UncheckedIOException("Error reading:" + resource, e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "FabricTypeData[" + (ids == null ? 0 : ids.length) + " types]";
    }
}
