/* Stand-in for com.simsilica.lemur.component.AbstractGuiComponent (not the real library): base of GUI layers. */
package com.simsilica.lemur.component;

import com.jme3.scene.Node;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;

public abstract class AbstractGuiComponent implements GuiComponent, Cloneable {
    private GuiControl guiControl;

    @Override
    public void attach( GuiControl parent ) {
        this.guiControl = parent;
    }

    @Override
    public void detach( GuiControl parent ) {
        this.guiControl = null;
    }

    @Override
    public boolean isAttached() {
        return guiControl != null;
    }

    @Override
    public GuiControl getGuiControl() {
        return guiControl;
    }

    protected Node getNode() {
        return guiControl == null ? null : (Node)guiControl.getSpatial();
    }

    @Override
    public void invalidate() {
        if( guiControl != null ) {
            guiControl.invalidate();
        }
    }

    @Override
    public AbstractGuiComponent clone() {
        try {
            AbstractGuiComponent result = (AbstractGuiComponent)super.clone();
            result.guiControl = null;
            return result;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException(e);
        }
    }
}
