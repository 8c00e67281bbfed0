/* Stand-in for com.simsilica.lemur.component.QuadBackgroundComponent (not the real library): a coloured or textured quad behind a panel. */
package com.simsilica.lemur.component;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiControl;

public class QuadBackgroundComponent extends AbstractColoredComponent {
    private Texture texture;
    private float xMargin;
    private float yMargin;
    private float zOffset = 0.01f;
    private Geometry geom;

    public QuadBackgroundComponent( ColorRGBA color ) {
        this(color, 0, 0);
    }

    public QuadBackgroundComponent( ColorRGBA color, float xMargin, float yMargin ) {
        this.color = color.clone();
        this.xMargin = xMargin;
        this.yMargin = yMargin;
    }

    public QuadBackgroundComponent( Texture texture ) {
        this.texture = texture;
    }

    @Override
    public QuadBackgroundComponent clone() {
        QuadBackgroundComponent result = (QuadBackgroundComponent)super.clone();
        result.color = color.clone();
        result.geom = null;
        return result;
    }

    @Override
    protected void resetColor() {
        if( geom != null ) {
            geom.getMaterial().setColor("Color", colorWithAlpha());
        }
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        if( geom != null ) {
            getNode().attachChild(geom);
        }
    }

    @Override
    public void detach( GuiControl parent ) {
        if( geom != null ) {
            geom.removeFromParent();
        }
        super.detach(parent);
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        // When a texture is set, this stub grows the preferred size to at least the image's width
        // and height before adding the margins. Lemur's QuadBackgroundComponent adds only its
        // margins and z offset here.
        if( texture != null && texture.getImage() != null ) {
            // A textured quad (a map used as an icon) asks for its image's size
            size.x = Math.max(size.x, texture.getImage().getWidth());
            size.y = Math.max(size.y, texture.getImage().getHeight());
        }
        size.x += xMargin * 2;
        size.y += yMargin * 2;
        size.z += zOffset;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        if( geom == null ) {
            geom = new Geometry("background", new Quad(1, 1));
            Material mat = GuiGlobals.getInstance().createMaterial(color, false).getMaterial();
            if( texture != null ) {
                mat.setTexture("ColorMap", texture);
            }
            geom.setMaterial(mat);
            resetColor();
            if( getNode() != null ) {
                getNode().attachChild(geom);
            }
        }
        ((Quad)geom.getMesh()).updateGeometry(Math.max(size.x, 0), Math.max(size.y, 0));
        geom.updateModelBound();
        geom.setLocalTranslation(pos.x, pos.y - size.y, pos.z);
        pos.x += xMargin;
        pos.y -= yMargin;
        pos.z += zOffset;
        size.x -= xMargin * 2;
        size.y -= yMargin * 2;
        size.z -= zOffset;
    }
}
