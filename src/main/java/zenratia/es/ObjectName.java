package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  The display name of an object, kept as an id in the entity data's string index.
 */
public class ObjectName implements EntityComponent {

    private int nameId;

    protected ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    /**
     * Looks the name up in the string index and adds it when absent, so any string gets an id.
     */
    public ObjectName( EntityData ed, String name ) {
        this(ed.getStrings().getStringId(name, true));
    }

    public int getNameId() {
        return nameId;
    }

    /**
     * Needs the same EntityData that issued nameId.
     */
    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public String toString() {
        return "ObjectName[" + nameId + "]";
    }
}
