/* Stand-in for com.simsilica.lemur.SequenceModel (not the real library): a versioned value that can step to the next or previous one. */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

public interface SequenceModel<T> extends VersionedObject<T> {
    void setObject( T value );

    T getNextObject( T value );

    T getPreviousObject( T value );
}
