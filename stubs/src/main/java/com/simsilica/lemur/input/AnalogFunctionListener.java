/* Stand-in for com.simsilica.lemur.input.AnalogFunctionListener (not the real library): told every frame a function is non-zero. */
package com.simsilica.lemur.input;

public interface AnalogFunctionListener {
    void valueActive( FunctionId func, double value, double tpf );
}
