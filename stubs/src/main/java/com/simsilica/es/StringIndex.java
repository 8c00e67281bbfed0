/* Stand-in for com.simsilica.es.StringIndex (not the real library): maps strings to int ids. */
package com.simsilica.es;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Gives each string an int id, so components can hold ints in place of strings.
 */
public class StringIndex implements Serializable {

    private final Map<String, Integer> ids = new HashMap<>();
    private final List<String> strings = new ArrayList<>();

    /**
     *  Returns the id of the string, adding it if add is true; -1 if it is unknown
     *  and not added.
     */
    public synchronized int getStringId( String s, boolean add ) {
        Integer id = ids.get(s);
        if( id != null ) {
            return id;
        }
        if( !add ) {
            return -1;
        }
        strings.add(s);
        ids.put(s, strings.size() - 1);
        return strings.size() - 1;
    }

    public synchronized String getString( int id ) {
        return id >= 0 && id < strings.size() ? strings.get(id) : null;
    }
}
