/*
 * Stand-in for com.simsilica.lemur.component.IconComponent (not the real library): an image quad
 * beside (left/right), above/below (top/bottom) or over (centre) the inner layers.
 */
package com.simsilica.lemur.component;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiMaterial;

public class IconComponent extends AbstractColoredComponent {
    private Texture texture;
    private Vector2f iconScale;
    private float xMargin;
    private float yMargin;
    private float zOffset;
    private boolean lit;
    private HAlignment hAlign = HAlignment.Left;
    private VAlignment vAlign = VAlignment.Center;
    private Float alphaDiscard;
    private Geometry geom;
    private GuiMaterial material;

    public IconComponent( String imagePath ) {
        this(GuiGlobals.getInstance().loadTexture(imagePath, false, false), new Vector2f(1, 1), 0, 0, 0.01f, false);
    }

    public IconComponent( Texture texture, Vector2f iconScale, float xMargin, float yMargin, float zOffset, boolean lit ) {
        this.texture = texture;
        this.iconScale = iconScale;
        this.xMargin = xMargin;
        this.yMargin = yMargin;
        this.zOffset = zOffset;
        this.lit = lit;
    }

    @Override
    public IconComponent clone() {
        IconComponent result = (IconComponent)super.clone();
        result.geom = null;
        return result;
    }

    public void setHAlignment( HAlignment a ) {
        this.hAlign = a;
        invalidate();
    }

    public void setVAlignment( VAlignment a ) {
        this.vAlign = a;
        invalidate();
    }

    public void setAlphaDiscard( float f ) {
        this.alphaDiscard = f;
        if( geom != null ) {
            geom.getMaterial().setFloat("AlphaDiscardThreshold", f);
        }
    }

    @Override
    protected void resetColor() {
        if( geom != null ) {
            material.setColor(colorWithAlpha());
        }
    }

    private Vector2f iconSize() {
        return new Vector2f(texture.getImage().getWidth() * iconScale.x, texture.getImage().getHeight() * iconScale.y);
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
        Vector2f icon = iconSize();
        float w = icon.x + xMargin * 2;
        float h = icon.y + yMargin * 2;
        if( hAlign != HAlignment.Center ) {
            size.x += w;
            size.y = Math.max(size.y, h);
        } else if( vAlign != VAlignment.Center ) {
            size.y += h;
            size.x = Math.max(size.x, w);
        } else {
            size.x = Math.max(size.x, w);
            size.y = Math.max(size.y, h);
        }
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        if( geom == null ) {
            Vector2f icon = iconSize();
            geom = new Geometry("icon", new Quad(icon.x, icon.y));
            material = GuiGlobals.getInstance().createMaterial(texture, lit);
            Material mat = material.getMaterial();
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            if( alphaDiscard != null ) {
                mat.setFloat("AlphaDiscardThreshold", alphaDiscard);
            }
            geom.setMaterial(mat);
            resetColor();
            if( getNode() != null ) {
                getNode().attachChild(geom);
            }
        }
        Vector2f icon = iconSize();
        float w = icon.x + xMargin * 2;
        float h = icon.y + yMargin * 2;
        float x;
        float y;
        switch( hAlign ) {
            case Left:
                x = pos.x;
                break;
            case Right:
                x = pos.x + size.x - w;
                break;
            default:
                x = pos.x + (size.x - w) * 0.5f;
        }
        switch( vAlign ) {
            case Top:
                y = pos.y;
                break;
            case Bottom:
                y = pos.y - size.y + h;
                break;
            default:
                y = pos.y - (size.y - h) * 0.5f;
        }
        geom.setLocalTranslation(x + xMargin, y - yMargin - icon.y, pos.z + zOffset);
        if( hAlign != HAlignment.Center ) {
            if( hAlign == HAlignment.Left ) {
                pos.x += w;
            }
            size.x -= w;
        } else if( vAlign != VAlignment.Center ) {
            if( vAlign == VAlignment.Top ) {
                pos.y -= h;
            }
            size.y -= h;
        }
    }
}
