/* Stand-in for com.simsilica.lemur.Selector (not the real library): a drop-down: a button showing the selected item that pops up the list to choose from. */
package com.simsilica.lemur;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.List;

public class Selector<T> extends Container {
    public static final String ELEMENT_ID = "selector";

    private final VersionedList<T> model;
    private final VersionedReference<List<T>> modelRef;
    private final VersionedHolder<T> selected = new VersionedHolder<>();
    private final VersionedReference<T> selectedRef = selected.createReference();
    private final Button current;
    private Container popup;

    public Selector( VersionedList<T> model ) {
        this(model, new ElementId(ELEMENT_ID), null);
    }

    public Selector( VersionedList<T> model, ElementId elementId ) {
        this(model, elementId, null);
    }

    public Selector( VersionedList<T> model, ElementId elementId, String style ) {
        super(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.Even), false, elementId, style);
        this.model = model;
        this.modelRef = model.createReference();
        this.current = addChild(new Button("", elementId.child("button"), style));
        current.addClickCommands(source -> showPopup());
        if( !model.isEmpty() ) {
            selected.setObject(model.get(0));
        }
        resetText();
        applyStyles();
    }

    public VersionedList<T> getModel() {
        return model;
    }

    public T getSelectedItem() {
        return selected.getObject();
    }

    public void setSelectedItem( T item ) {
        selected.updateObject(item);
        resetText();
    }

    public VersionedReference<T> createSelectedItemReference() {
        return selected.createReference();
    }

    private void resetText() {
        T item = selected.getObject();
        current.setText((item == null ? "" : String.valueOf(item)) + "  v");
    }

    private void showPopup() {
        popup = new Container(new SpringGridLayout(), getElementId().child("popup"), getStyle());
        for( T item : model ) {
            Button b = popup.addChild(new Button(String.valueOf(item), getElementId().child("item"), getStyle()));
            b.addClickCommands(source -> {
                setSelectedItem(item);
                GuiGlobals.getInstance().getPopupState().closePopup(popup);
            });
        }
        // Placed just below the selector, in the popup node's units, but raised to stay on screen.
        Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
        Vector3f corner = gui.worldToLocal(localToWorld(new Vector3f(0, -getSize().y, 0), null), null);
        popup.setLocalScale(getWorldScale().divide(gui.getWorldScale()));
        popup.setLocalTranslation(corner.x, Math.max(corner.y, popup.getPreferredSize().y * popup.getLocalScale().y), 0);
        GuiGlobals.getInstance().getPopupState().showPopup(popup);
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( modelRef.update() && !model.contains(selected.getObject()) ) {
            selected.updateObject(model.isEmpty() ? null : model.get(0));
        }
        if( selectedRef.update() ) {
            resetText();
        }
        super.updateLogicalState(tpf);
    }
}
