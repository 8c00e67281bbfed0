/* Stand-in for com.simsilica.lemur.CheckboxModel (not the real library): a versioned checked state. */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

public interface CheckboxModel extends VersionedObject<Boolean> {
    void setChecked( boolean checked );

    boolean isChecked();
}
