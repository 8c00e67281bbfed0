/* Stand-in for com.simsilica.lemur.VAlignment (not the real library). */
package com.simsilica.lemur;

public enum VAlignment {
    Top, Center, Bottom
}
