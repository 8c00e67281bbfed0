/* Stand-in for com.simsilica.lemur.input.StateFunctionListener (not the real library): told when a function turns positive, negative or off. */
package com.simsilica.lemur.input;

public interface StateFunctionListener {
    void valueChanged( FunctionId func, InputState value, double tpf );
}
