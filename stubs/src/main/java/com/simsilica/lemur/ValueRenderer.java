/* Stand-in for com.simsilica.lemur.ValueRenderer (not the real library): makes (or updates) the panel that shows a value. */
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;

public interface ValueRenderer<T> {
    void configureStyle( ElementId elementId, String style );

    Panel getView( T value, boolean selected, Panel existing );
}
