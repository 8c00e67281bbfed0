/* Stand-in for com.simsilica.lemur.ValueRenderers (not the real library). */
package com.simsilica.lemur;

import com.simsilica.lemur.value.DefaultValueRenderer;

public class ValueRenderers {

    /** Shows values through String.format, and nullValue for null. */
    public static <T> DefaultValueRenderer<T> formattedRenderer( String format, String nullValue ) {
        return new DefaultValueRenderer<T>(v -> v == null ? nullValue : String.format(format, v));
    }
}
