/* Stand-in for com.simsilica.mphys.DynArray (not the real library): a growable list with a typed array view. */
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 *  A list whose contents can be read as an array of the element type.
 */
public class DynArray<T> {

    private final Class<T> type;
    private final List<T> list = new ArrayList<>();

    public DynArray( Class<T> type ) {
        this.type = type;
    }

    public void add( T item ) {
        list.add(item);
    }

    public boolean remove( T item ) {
        return list.remove(item);
    }

    @SuppressWarnings("unchecked")
    public T[] getArray() {
        return list.toArray((T[])Array.newInstance(type, list.size()));
    }
}
