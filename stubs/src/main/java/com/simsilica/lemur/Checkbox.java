/* Stand-in for com.simsilica.lemur.Checkbox (not the real library): a button with a box that shows and toggles its model. */
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

public class Checkbox extends Button {
    public static final String ELEMENT_ID = "checkbox";

    private final CheckboxModel model;
    private final VersionedReference<Boolean> ref;
    private final CheckIcon icon = new CheckIcon();

    public Checkbox( String s ) {
        this(s, new DefaultCheckboxModel());
    }

    public Checkbox( String s, CheckboxModel model ) {
        this(s, model, new ElementId(ELEMENT_ID));
    }

    public Checkbox( String s, CheckboxModel model, ElementId elementId ) {
        super(s, false, elementId, null);
        this.model = model;
        this.ref = model.createReference();
        // In this stub the box is always drawn by its own three coloured quads, with the mark
        // shown or hidden as the model changes; the Lemur Checkbox instead shows the styled on and
        // off view components as its icon.
        setIcon(icon);
        addClickCommands(source -> model.setChecked(!model.isChecked()));
        applyStyles();
    }

    public CheckboxModel getModel() {
        return model;
    }

    public void setChecked( boolean checked ) {
        model.setChecked(checked);
    }

    public boolean isChecked() {
        return model.isChecked();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            icon.reset();
        }
        super.updateLogicalState(tpf);
    }

    /** The box: a frame with a filled centre while checked. */
    private class CheckIcon extends AbstractGuiComponent {
        private static final float SIZE = 14;
        private Node boxNode;
        private Geometry mark;

        void reset() {
            if( mark != null ) {
                mark.setCullHint(model.isChecked() ? CullHint.Inherit : CullHint.Always);
            }
        }

        private Geometry quad( String name, float size, float offset, ColorRGBA color ) {
            Geometry g = new Geometry(name, new Quad(size, size));
            g.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
            g.setLocalTranslation(offset, offset, offset * 0.01f);
            boxNode.attachChild(g);
            return g;
        }

        @Override
        public void attach( GuiControl parent ) {
            super.attach(parent);
            if( boxNode == null ) {
                boxNode = new Node("checkBox");
                quad("checkFrame", SIZE, 0, new ColorRGBA(0.8f, 0.85f, 0.9f, 1));
                quad("checkInner", SIZE - 4, 2, new ColorRGBA(0.05f, 0.05f, 0.08f, 1));
                mark = quad("checkMark", SIZE - 8, 4, new ColorRGBA(0.4f, 0.9f, 0.4f, 1));
                reset();
            }
            getNode().attachChild(boxNode);
        }

        @Override
        public void detach( GuiControl parent ) {
            boxNode.removeFromParent();
            super.detach(parent);
        }

        @Override
        public void calculatePreferredSize( Vector3f size ) {
            size.x += SIZE + 4;
            size.y = Math.max(size.y, SIZE);
        }

        @Override
        public void reshape( Vector3f pos, Vector3f size ) {
            boxNode.setLocalTranslation(pos.x, pos.y - (size.y + SIZE) * 0.5f, pos.z);
            pos.x += SIZE + 4;
            size.x -= SIZE + 4;
        }
    }
}
