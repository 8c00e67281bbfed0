/* Stand-in for com.simsilica.lemur.list.DefaultCellRenderer (not the real library): shows a list value as a button of its text. */
package com.simsilica.lemur.list;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.value.DefaultValueRenderer;

public class DefaultCellRenderer<T> extends DefaultValueRenderer<T> {

    @Override
    public Panel getView( T value, boolean selected, Panel existing ) {
        String text = valueToString(value);
        if( existing instanceof Button ) {
            ((Button)existing).setText(text);
            return existing;
        }
        return new Button(text, getElementId(), getStyle());
    }
}
