/* Stand-in for com.simsilica.lemur.Container (not the real library): a panel whose children a layout places. */
package com.simsilica.lemur;

import com.jme3.scene.Node;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiLayout;
import com.simsilica.lemur.style.ElementId;

public class Container extends Panel {
    public static final String ELEMENT_ID = "container";

    public Container() {
        this(new SpringGridLayout(), true, new ElementId(ELEMENT_ID), null);
    }

    public Container( GuiLayout layout ) {
        this(layout, true, new ElementId(ELEMENT_ID), null);
    }

    public Container( ElementId elementId ) {
        this(new SpringGridLayout(), true, elementId, null);
    }

    public Container( GuiLayout layout, ElementId elementId ) {
        this(layout, true, elementId, null);
    }

    public Container( GuiLayout layout, ElementId elementId, String style ) {
        this(layout, true, elementId, style);
    }

    protected Container( GuiLayout layout, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        getGuiControl().addLayers("layout");
        setLayout(layout);
        if( applyStyles ) {
            applyStyles();
        }
    }

    public void setLayout( GuiLayout layout ) {
        getGuiControl().setLayout(layout);
    }

    public GuiLayout getLayout() {
        return getGuiControl().getLayout();
    }

    public <T extends Node> T addChild( T child, Object... constraints ) {
        getLayout().addChild(child, constraints);
        return child;
    }

    public void removeChild( Node child ) {
        getLayout().removeChild(child);
    }

    public void clearChildren() {
        getLayout().clearChildren();
    }
}
