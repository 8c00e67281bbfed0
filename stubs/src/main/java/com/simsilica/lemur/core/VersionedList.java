/* Stand-in for com.simsilica.lemur.core.VersionedList (not the real library): a list whose version goes up on every change. */
package com.simsilica.lemur.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VersionedList<T> extends ArrayList<T> implements VersionedObject<List<T>> {
    private long version;

    public VersionedList() {
    }

    public VersionedList( Collection<? extends T> items ) {
        super(items);
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public List<T> getObject() {
        return this;
    }

    @Override
    public VersionedReference<List<T>> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public boolean add( T item ) {
        version++;
        return super.add(item);
    }

    @Override
    public void add( int index, T item ) {
        version++;
        super.add(index, item);
    }

    @Override
    public boolean addAll( Collection<? extends T> items ) {
        version++;
        return super.addAll(items);
    }

    @Override
    public boolean addAll( int index, Collection<? extends T> items ) {
        version++;
        return super.addAll(index, items);
    }

    @Override
    public T set( int index, T item ) {
        version++;
        return super.set(index, item);
    }

    @Override
    public T remove( int index ) {
        version++;
        return super.remove(index);
    }

    @Override
    public boolean remove( Object o ) {
        // Counts a change even when o is absent, unlike Lemur's VersionedList, which changes
        // version only when something is removed.
        version++;
        return super.remove(o);
    }

    @Override
    public boolean removeAll( Collection<?> c ) {
        version++;
        return super.removeAll(c);
    }

    @Override
    public boolean retainAll( Collection<?> c ) {
        version++;
        return super.retainAll(c);
    }

    @Override
    public void clear() {
        version++;
        super.clear();
    }
}
