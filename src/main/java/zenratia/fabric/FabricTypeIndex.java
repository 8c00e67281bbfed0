package zenratia.fabric;

import com.jme3.math.ColorRGBA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import zenratia.fabric.io.FabricTypeData;

/**
 *  The global fabric types by index, built from the data session's
 *  FabricTypeData.  The index of a type is its id in the data; unused ids
 *  are gaps that get() returns null for.
 */
public class FabricTypeIndex {

    /**
     * Shared by all callers, and every access is synchronized on the class.
     */
    private static List<FabricType> types = new ArrayList<>();

    /**
     * Call this before initialize() when reloading. initialize() only sets ids and never drops
     * ones the new data lacks.
     */
    public static synchronized void reset() {
        types.clear();
    }

    public static synchronized void initialize( FabricTypeData data ) {
        for( int i = 0; i < data.ids.length; i++ ) {
            int id = data.ids[i];
            // Pads with nulls up to id so that set(id) works, because ids may come in any order
            // and with gaps. For example, ids 1 and 3 give [null, A, null, B].
            while( types.size() <= id ) {
                types.add(null);
            }
            float[] v = data.values;
            // Each type owns VALUE_COUNT floats: red, green, blue, shine, weave.
            int base = i * FabricTypeData.VALUE_COUNT;
            ColorRGBA color = new ColorRGBA(v[base], v[base + 1], v[base + 2], 1);
            // The weave is sent as a float and truncated to whole pixels. A repeated id overwrites
            // the earlier type.
            types.set(id, new FabricType(data.names[i], data.variations[i], color, v[base + 3], (int)v[base + 4]));
        }
    }

    public static synchronized FabricType get( int index ) {
        // Negative or unknown indexes return null, just like gaps, so callers must check.
        if( index < 0 || index >= types.size() ) {
            return null;
        }
        return types.get(index);
    }

    public static synchronized int getTypeCount() {
        return types.size();
    }

    /**
     *  Returns the index of the type with that name and variation, or -1.
     */
    public static synchronized int findType( String name, String variation ) {
        for( int i = 0; i < types.size(); i++ ) {
            FabricType type = types.get(i);
            if( type != null && Objects.equals(name, type.getName())
                && Objects.equals(variation, type.getVariation()) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     *  The distinct fabric names in index order.
     */
    public static synchronized Collection<String> getNames() {
        // The LinkedHashSet drops repeated names but keeps first-seen index order.
        Collection<String> result = new LinkedHashSet<>();
        for( FabricType type : types ) {
            if( type != null ) {
                result.add(type.getName());
            }
        }
        return result;
    }

    public static synchronized Collection<FabricType> getVariations( String name ) {
        List<FabricType> result = new ArrayList<>();
        for( FabricType type : types ) {
            if( type != null && Objects.equals(name, type.getName()) ) {
                result.add(type);
            }
        }
        return result;
    }
}
