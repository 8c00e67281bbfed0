/* Stand-in for com.simsilica.lemur.ProgressBar (not the real library): a bar filled to its model's percent. */
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

public class ProgressBar extends Panel {
    public static final String ELEMENT_ID = "progress";

    private RangedValueModel model = new DefaultRangedValueModel(0, 1, 0);
    private VersionedReference<Double> ref = model.createReference();
    private final Fill fill = new Fill();

    /**
     * This stub has no message label, unlike Lemur's ProgressBar, which can show text over the
     * bar.
     */
    public ProgressBar() {
        super(false, new ElementId(ELEMENT_ID).child("container"), null);
        getGuiControl().addLayers("fill");
        getGuiControl().setComponent("fill", fill);
        applyStyles();
    }

    public void setModel( RangedValueModel model ) {
        this.model = model;
        this.ref = model.createReference();
        fill.resetFill();
    }

    public RangedValueModel getModel() {
        return model;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            fill.resetFill();
        }
        super.updateLogicalState(tpf);
    }

    private class Fill extends AbstractGuiComponent {
        private Geometry bar;
        private final Vector3f pos = new Vector3f();
        private final Vector3f size = new Vector3f();

        @Override
        public void attach( GuiControl parent ) {
            super.attach(parent);
            if( bar == null ) {
                bar = new Geometry("progressFill", new Quad(1, 1));
                // The fill colour is fixed in this stub, unlike Lemur's ProgressBar, whose filled
                // part is a styled panel.
                bar.setMaterial(GuiGlobals.getInstance().createMaterial(new ColorRGBA(0.2f, 0.6f, 0.3f, 0.9f), false).getMaterial());
            }
            getNode().attachChild(bar);
        }

        @Override
        public void detach( GuiControl parent ) {
            bar.removeFromParent();
            super.detach(parent);
        }

        @Override
        public void calculatePreferredSize( Vector3f s ) {
            s.x = Math.max(s.x, 200);
            s.y = Math.max(s.y, 16);
        }

        @Override
        public void reshape( Vector3f p, Vector3f s ) {
            pos.set(p);
            size.set(s);
            resetFill();
        }

        void resetFill() {
            if( bar == null ) {
                return;
            }
            double pct = model.getPercent();
            float w = (float)(Double.isNaN(pct) ? 0 : Math.max(0, Math.min(1, pct))) * size.x;
            ((Quad)bar.getMesh()).updateGeometry(Math.max(w, 0.001f), Math.max(size.y, 0.001f));
            bar.updateModelBound();
            bar.setLocalTranslation(pos.x, pos.y - size.y, pos.z + 0.01f);
        }
    }
}
