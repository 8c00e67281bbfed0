/* Stand-in for com.simsilica.lemur.core.VersionedObject (not the real library): a value whose version goes up on change. */
package com.simsilica.lemur.core;

public interface VersionedObject<T> {
    long getVersion();

    T getObject();

    VersionedReference<T> createReference();
}
