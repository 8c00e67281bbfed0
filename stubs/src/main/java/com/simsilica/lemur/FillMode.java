/* Stand-in for com.simsilica.lemur.FillMode (not the real library): how a layout spreads extra space. */
package com.simsilica.lemur;

public enum FillMode {
    None, Even, Proportional, ForcedEven, First, Last
}
