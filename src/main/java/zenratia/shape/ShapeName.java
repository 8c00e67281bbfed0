package zenratia.shape;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 *  A parsed shape name of the form <code>[type:]name[?addOn,addOn...]</code>,
 *  for example "fab:1234" for a clothing design's cell array, or
 *  "Models/Human/human?shirt,hat" for a rigged model with clothing add-ons.
 */
public class ShapeName {

    private final String type;
    private final String name;
    private final List<String> addOns;

    public ShapeName( String type, String name ) {
        this(type, name, Collections.emptyList());
    }

    public ShapeName( String type, String name, List<String> addOns ) {
        this.type = type;
        this.name = name;
        // The list is wrapped, not copied, so later changes to the caller's list show through.
        this.addOns = Collections.unmodifiableList(addOns);
    }

    public static ShapeName parse( String s ) {
        List<String> addOns = Collections.emptyList();
        // Add-ons are split off first, so a ':' after '?' stays in them: "fab:1234?a:b" gives type
        // "fab", name "1234", add-ons ["a:b"].
        int split = s.indexOf('?');
        if( split >= 0 ) {
            String list = s.substring(split + 1);
            // "x?" gives no add-ons; split drops trailing empty entries but keeps inner ones, so
            // "x?a,,b" gives ["a", "", "b"] and "x?a," gives ["a"].
            addOns = list.isEmpty() ? addOns : Arrays.asList(list.split(","));
            s = s.substring(0, split);
        }
        // Only the first ':' splits: "a:b:c" gives type "a" and name "b:c", and ":x" gives the
        // empty type, not null.
        split = s.indexOf(':');
        if( split < 0 ) {
            return new ShapeName(null, s, addOns);
        }
        return new ShapeName(s.substring(0, split), s.substring(split + 1), addOns);
    }

    /**
     *  Returns the type, or null if the name has none.
     */
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     *  Returns the name with its type but without add-ons.
     */
    public String getFullName() {
        return type == null ? name : type + ":" + name;
    }

    public List<String> getAddOns() {
        return addOns;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ShapeName) ) {
            return false;
        }
        ShapeName other = (ShapeName)o;
        // Type may be null but name must not be, else NullPointerException; parse() never makes a
        // null name.
        return Objects.equals(type, other.type) && name.equals(other.name) && addOns.equals(other.addOns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, addOns);
    }

    @Override
    public String toString() {
        return addOns.isEmpty() ? getFullName() : getFullName() + "?" + String.join(",", addOns);
    }
}
