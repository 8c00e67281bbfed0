/* Stand-in for com.simsilica.lemur.focus.FocusChangeListener (not the real library). */
package com.simsilica.lemur.focus;

public interface FocusChangeListener {
    void focusGained( FocusChangeEvent event );

    void focusLost( FocusChangeEvent event );
}
