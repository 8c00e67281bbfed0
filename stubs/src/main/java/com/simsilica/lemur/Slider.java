/* Stand-in for com.simsilica.lemur.Slider (not the real library): a track with a thumb; pressing or dragging on it sets the model's value. */
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;

public class Slider extends Panel {
    public static final String ELEMENT_ID = "slider";

    private final RangedValueModel model;
    private final VersionedReference<Double> ref;
    private final Axis axis;
    private final Track track = new Track();

    public Slider( RangedValueModel model ) {
        this(model, Axis.X);
    }

    /**
     * This stub has no increment or decrement buttons, unlike Lemur's Slider, whose end buttons
     * step the value by the slider's delta.
     */
    public Slider( RangedValueModel model, Axis axis ) {
        super(false, new ElementId(ELEMENT_ID), null);
        this.model = model;
        this.axis = axis;
        this.ref = model.createReference();
        getGuiControl().addLayers("track");
        getGuiControl().setComponent("track", track);
        CursorEventControl.addListenersToSpatial(this, new DefaultCursorListener() {
            private boolean down;

            @Override
            public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
                if( event.getButtonIndex() == 0 ) {
                    event.setConsumed();
                    down = event.isPressed();
                    if( down ) {
                        track.setFromCursor(event.getX(), event.getY());
                    }
                }
            }

            @Override
            public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
                if( down && capture == Slider.this ) {
                    track.setFromCursor(event.getX(), event.getY());
                }
            }
        });
        applyStyles();
    }

    public RangedValueModel getModel() {
        return model;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            track.resetThumb();
        }
        super.updateLogicalState(tpf);
    }

    private class Track extends AbstractGuiComponent {
        private static final float THICK = 16;
        private Geometry line;
        private Geometry thumb;
        private final Vector3f pos = new Vector3f();
        private final Vector3f size = new Vector3f();

        private Geometry quad( String name, ColorRGBA color ) {
            Geometry g = new Geometry(name, new Quad(1, 1));
            g.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
            return g;
        }

        @Override
        public void attach( GuiControl parent ) {
            super.attach(parent);
            if( line == null ) {
                line = quad("sliderTrack", new ColorRGBA(0.4f, 0.45f, 0.5f, 1));
                thumb = quad("sliderThumb", new ColorRGBA(0.7f, 0.8f, 1f, 1));
            }
            getNode().attachChild(line);
            getNode().attachChild(thumb);
        }

        @Override
        public void detach( GuiControl parent ) {
            line.removeFromParent();
            thumb.removeFromParent();
            super.detach(parent);
        }

        @Override
        public void calculatePreferredSize( Vector3f s ) {
            s.x = Math.max(s.x, axis == Axis.X ? 120 : THICK);
            s.y = Math.max(s.y, axis == Axis.X ? THICK : 60);
        }

        @Override
        public void reshape( Vector3f p, Vector3f s ) {
            pos.set(p);
            size.set(s);
            resetThumb();
        }

        void resetThumb() {
            if( line == null ) {
                return;
            }
            float pct = (float)Math.max(0, Math.min(1, model.getPercent()));
            if( axis == Axis.X ) {
                ((Quad)line.getMesh()).updateGeometry(size.x, 4);
                line.setLocalTranslation(pos.x, pos.y - size.y * 0.5f - 2, pos.z);
                ((Quad)thumb.getMesh()).updateGeometry(8, size.y);
                thumb.setLocalTranslation(pos.x + (size.x - 8) * pct, pos.y - size.y, pos.z + 0.01f);
            } else {
                ((Quad)line.getMesh()).updateGeometry(4, size.y);
                line.setLocalTranslation(pos.x + size.x * 0.5f - 2, pos.y - size.y, pos.z);
                ((Quad)thumb.getMesh()).updateGeometry(size.x, 8);
                thumb.setLocalTranslation(pos.x, pos.y - size.y + (size.y - 8) * pct, pos.z + 0.01f);
            }
            line.updateModelBound();
            thumb.updateModelBound();
        }

        void setFromCursor( float x, float y ) {
            Vector3f local = worldToLocal(new Vector3f(x, y, 0), null);
            double pct = axis == Axis.X ? (local.x - pos.x - 4) / Math.max(1, size.x - 8)
                                        : (local.y - (pos.y - size.y) - 4) / Math.max(1, size.y - 8);
            model.setPercent(Math.max(0, Math.min(1, pct)));
        }
    }
}
