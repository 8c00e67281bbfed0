/* Stand-in for com.simsilica.lemur.event.KeyAction (not the real library): a key code (with modifier flags) used as an action-map key. */
package com.simsilica.lemur.event;

public class KeyAction {
    private final int keyCode;
    private final int modifiers;

    public KeyAction( int keyCode, int... modifiers ) {
        this.keyCode = keyCode;
        int m = 0;
        for( int i : modifiers ) {
            m |= i;
        }
        this.modifiers = m;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof KeyAction && ((KeyAction)o).keyCode == keyCode && ((KeyAction)o).modifiers == modifiers;
    }

    @Override
    public int hashCode() {
        return keyCode * 31 + modifiers;
    }
}
