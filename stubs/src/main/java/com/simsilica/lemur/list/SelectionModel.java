/* Stand-in for com.simsilica.lemur.list.SelectionModel (not the real library): the selected index of a list, or null. */
package com.simsilica.lemur.list;

import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;

public class SelectionModel extends VersionedHolder<Integer> {

    public void setSelection( Integer index ) {
        updateObject(index);
    }

    public Integer getSelection() {
        return getObject();
    }

    public void clear() {
        updateObject(null);
    }

    public VersionedReference<Integer> createSelectionReference() {
        return createReference();
    }
}
