/* Stand-in for com.simsilica.lemur.dnd.DragStatus (not the real library): what the thing under a dragged item says about a drop. */
package com.simsilica.lemur.dnd;

public enum DragStatus {
    NoTarget, ValidTarget, InvalidTarget
}
