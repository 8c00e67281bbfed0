/*
 * Stand-in for com.simsilica.lemur.core.GuiComponent (not the real library): one layer of a GUI
 * element. Layers are stacked: preferred sizes are summed from the innermost layer outwards and
 * reshape hands each layer the area the outer layers left (pos is the top left corner, y grows up
 * so the area runs down to pos.y - size.y).
 */
package com.simsilica.lemur.core;

import com.jme3.math.Vector3f;

public interface GuiComponent {
    void calculatePreferredSize( Vector3f size );

    void reshape( Vector3f pos, Vector3f size );

    void attach( GuiControl parent );

    void detach( GuiControl parent );

    boolean isAttached();

    GuiControl getGuiControl();

    void invalidate();

    GuiComponent clone();
}
