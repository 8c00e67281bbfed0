/* Stand-in for com.simsilica.lemur.Axis (not the real library): the three layout axes. */
package com.simsilica.lemur;

public enum Axis {
    X, Y, Z;

    public int index() {
        return ordinal();
    }
}
