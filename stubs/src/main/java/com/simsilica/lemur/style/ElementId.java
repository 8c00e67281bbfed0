/* Stand-in for com.simsilica.lemur.style.ElementId (not the real library): a dotted style id. */
package com.simsilica.lemur.style;

public class ElementId {
    private final String id;

    public ElementId( String id ) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ElementId child( String name ) {
        return new ElementId(id + "." + name);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof ElementId && ((ElementId)o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ElementId[" + id + "]";
    }
}
