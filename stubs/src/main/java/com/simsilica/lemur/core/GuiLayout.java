/* Stand-in for com.simsilica.lemur.core.GuiLayout (not the real library): a layer that places child panels. */
package com.simsilica.lemur.core;

import com.jme3.scene.Node;

import java.util.Collection;

public interface GuiLayout extends GuiComponent {
    <T extends Node> T addChild( T n, Object... constraints );

    void removeChild( Node n );

    Collection<Node> getChildren();

    void clearChildren();
}
