/* Stand-in for com.simsilica.lemur.DefaultCheckboxModel (not the real library). */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedHolder;

public class DefaultCheckboxModel extends VersionedHolder<Boolean> implements CheckboxModel {

    public DefaultCheckboxModel() {
        super(false);
    }

    public DefaultCheckboxModel( boolean checked ) {
        super(checked);
    }

    @Override
    public void setChecked( boolean checked ) {
        updateObject(checked);
    }

    @Override
    public boolean isChecked() {
        return getObject();
    }
}
