/* Stand-in for com.simsilica.lemur.text.TextFilters (not the real library): character filters for DocumentModelFilter. */
package com.simsilica.lemur.text;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

public class TextFilters {

    public static Function<Character, Character> charFilter( Predicate<Character> allowed ) {
        return c -> allowed.apply(c) ? c : null;
    }

    public static Predicate<Character> isLetterOrDigit() {
        return c -> Character.isLetterOrDigit(c);
    }

    public static Predicate<Character> isInChars( char... chars ) {
        return c -> new String(chars).indexOf(c) >= 0;
    }

    public static Function<Character, Character> numeric() {
        return charFilter(c -> Character.isDigit(c));
    }
}
