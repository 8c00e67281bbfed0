/* Stand-in for com.simsilica.lemur.event.KeyActionListener (not the real library). */
package com.simsilica.lemur.event;

import com.simsilica.lemur.component.TextEntryComponent;

public interface KeyActionListener {
    void keyAction( TextEntryComponent source, KeyAction key );
}
