/* Stand-in for com.simsilica.lemur.value.DefaultValueRenderer (not the real library): shows a value as a label of its text. */
package com.simsilica.lemur.value;

import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.style.ElementId;

import java.util.function.Function;

public class DefaultValueRenderer<T> implements ValueRenderer<T> {
    private ElementId elementId = new ElementId(Label.ELEMENT_ID);
    private String style;
    private Function<T, String> toString;

    public DefaultValueRenderer() {
    }

    public DefaultValueRenderer( Function<T, String> toString ) {
        this.toString = toString;
    }

    @Override
    public void configureStyle( ElementId elementId, String style ) {
        this.elementId = elementId;
        this.style = style;
    }

    protected ElementId getElementId() {
        return elementId;
    }

    protected String getStyle() {
        return style;
    }

    protected String valueToString( T value ) {
        if( toString != null ) {
            return toString.apply(value);
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Panel getView( T value, boolean selected, Panel existing ) {
        String text = valueToString(value);
        if( existing instanceof Label ) {
            ((Label)existing).setText(text);
            return existing;
        }
        return new Label(text, elementId, style);
    }
}
