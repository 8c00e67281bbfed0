/* Stand-in for com.simsilica.lemur.ValueEditor (not the real library): turns a value into editable text and back. */
package com.simsilica.lemur;

public interface ValueEditor<T> {
    String format( T value );

    /** Returns null if the text is not a valid value. */
    T parse( String text );
}
