/* Stand-in for com.simsilica.lemur.style.Attributes (not the real library): named style values. */
package com.simsilica.lemur.style;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Attributes set( String name, Object value ) {
        values.put(name, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get( String name ) {
        return (T)values.get(name);
    }

    public boolean hasAttribute( String name ) {
        return values.containsKey(name);
    }

    /** Copies every value of the other attributes over these. */
    public void merge( Attributes other ) {
        values.putAll(other.values);
    }
}
