/* Stand-in for com.simsilica.lemur.core.VersionedHolder (not the real library): a versioned value. */
package com.simsilica.lemur.core;

import java.util.Objects;

public class VersionedHolder<T> implements VersionedObject<T> {
    private T value;
    private long version;

    public VersionedHolder() {
    }

    public VersionedHolder( T value ) {
        this.value = value;
    }

    /** Sets the value and always counts it as a change. */
    public void setObject( T value ) {
        this.value = value;
        version++;
    }

    /** Sets the value only if it differs; returns true if it did. */
    public boolean updateObject( T value ) {
        if( Objects.equals(this.value, value) ) {
            return false;
        }
        setObject(value);
        return true;
    }

    @Override
    public T getObject() {
        return value;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public VersionedReference<T> createReference() {
        return new VersionedReference<>(this);
    }
}
