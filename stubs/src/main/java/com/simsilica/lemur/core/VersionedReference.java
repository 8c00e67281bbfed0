/* Stand-in for com.simsilica.lemur.core.VersionedReference (not the real library): remembers the last seen version of a VersionedObject. */
package com.simsilica.lemur.core;

public class VersionedReference<T> {
    private final VersionedObject<T> object;
    private long lastVersion;

    public VersionedReference( VersionedObject<T> object ) {
        this.object = object;
        this.lastVersion = object.getVersion();
    }

    /** Returns true if the object changed since the last call. */
    public boolean update() {
        long v = object.getVersion();
        if( v == lastVersion ) {
            return false;
        }
        lastVersion = v;
        return true;
    }

    public T get() {
        return object.getObject();
    }
}
