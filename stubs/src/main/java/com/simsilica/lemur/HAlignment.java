/* Stand-in for com.simsilica.lemur.HAlignment (not the real library). */
package com.simsilica.lemur;

public enum HAlignment {
    Left, Center, Right
}
