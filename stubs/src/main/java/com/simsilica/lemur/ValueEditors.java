/* Stand-in for com.simsilica.lemur.ValueEditors (not the real library). */
package com.simsilica.lemur;

public class ValueEditors {

    public static ValueEditor<Double> doubleEditor( String format ) {
        return new ValueEditor<Double>() {
            @Override
            public String format( Double value ) {
                return value == null ? "" : String.format(format, value);
            }

            @Override
            public Double parse( String text ) {
                try {
                    return Double.valueOf(text.trim());
                } catch( NumberFormatException e ) {
                    return null;
                }
            }
        };
    }
}
