/* Stand-in for com.simsilica.lemur.input.InputState (not the real library): the direction of an input function. */
package com.simsilica.lemur.input;

public enum InputState {
    Positive(1), Off(0), Negative(-1);

    private final int value;

    InputState( int value ) {
        this.value = value;
    }

    public int asNumber() {
        return value;
    }
}
