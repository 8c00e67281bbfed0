/* Stand-in for com.simsilica.lemur.component.TextComponent (not the real library): a label's text drawn with jME's BitmapText. */
package com.simsilica.lemur.component;

import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.Rectangle;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.GuiControl;

public class TextComponent extends AbstractColoredComponent {
    protected BitmapFont font;
    protected BitmapText bitmapText;
    private BitmapText shadow;
    protected String text;
    private HAlignment hAlign = HAlignment.Left;
    private VAlignment vAlign = VAlignment.Top;

    public TextComponent( String text, BitmapFont font ) {
        this.font = font;
        this.text = text == null ? "" : text;
        this.bitmapText = new BitmapText(font);
        bitmapText.setText(displayText());
    }

    /** The text as drawn; a password field masks it. */
    protected String displayText() {
        return text;
    }

    public void setText( String text ) {
        text = text == null ? "" : text;
        if( text.equals(this.text) ) {
            return;
        }
        this.text = text;
        bitmapText.setText(displayText());
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setFontSize( float size ) {
        bitmapText.setSize(size);
        invalidate();
    }

    public float getFontSize() {
        return bitmapText.getSize();
    }

    public void setFont( BitmapFont font ) {
        this.font = font;
        BitmapText old = bitmapText;
        bitmapText = new BitmapText(font);
        bitmapText.setSize(old.getSize());
        bitmapText.setText(displayText());
        resetColor();
        if( old.getParent() != null ) {
            old.getParent().attachChild(bitmapText);
            old.removeFromParent();
        }
        invalidate();
    }

    public void setHAlignment( HAlignment a ) {
        this.hAlign = a;
        invalidate();
    }

    public HAlignment getHAlignment() {
        return hAlign;
    }

    public void setVAlignment( VAlignment a ) {
        this.vAlign = a;
        invalidate();
    }

    public VAlignment getVAlignment() {
        return vAlign;
    }

    /** Draws a copy of the text in the given colour one pixel down and right, behind it. */
    public void setShadowColor( ColorRGBA c ) {
        if( shadow == null ) {
            shadow = new BitmapText(font);
            if( getNode() != null ) {
                getNode().attachChild(shadow);
            }
            invalidate();
        }
        shadow.setColor(c);
    }

    @Override
    protected void resetColor() {
        bitmapText.setColor(colorWithAlpha());
    }

    /**
     * This stub always throws on clone, unlike Lemur's TextComponent, which returns a copy of the
     * layer.
     */
    @Override
    public TextComponent clone() {
        throw new UnsupportedOperationException("Text layers are not shared");
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        getNode().attachChild(bitmapText);
        if( shadow != null ) {
            getNode().attachChild(shadow);
        }
    }

    @Override
    public void detach( GuiControl parent ) {
        bitmapText.removeFromParent();
        if( shadow != null ) {
            shadow.removeFromParent();
        }
        super.detach(parent);
    }

    private Rectangle box;

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        bitmapText.setBox(null);
        bitmapText.setText(displayText());
        float lineHeight = font.getCharSet().getLineHeight() * bitmapText.getSize() / font.getCharSet().getRenderedSize();
        float w = bitmapText.getLineWidth();
        float h = Math.max(lineHeight, bitmapText.getHeight());
        // Keep the last layout's box (and so its alignment) when only measured again
        bitmapText.setBox(box);
        size.x = Math.max(size.x, w + 1);
        size.y = Math.max(size.y, h);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        box = new Rectangle(0, 0, Math.max(size.x, 1), Math.max(size.y, 1));
        bitmapText.setBox(box);
        bitmapText.setAlignment(hAlign == HAlignment.Left ? BitmapFont.Align.Left
                : hAlign == HAlignment.Right ? BitmapFont.Align.Right : BitmapFont.Align.Center);
        bitmapText.setVerticalAlignment(vAlign == VAlignment.Top ? BitmapFont.VAlign.Top
                : vAlign == VAlignment.Bottom ? BitmapFont.VAlign.Bottom : BitmapFont.VAlign.Center);
        bitmapText.setLocalTranslation(pos.x, pos.y, pos.z + 0.001f);
        if( shadow != null ) {
            shadow.setSize(bitmapText.getSize());
            shadow.setLineWrapMode(bitmapText.getLineWrapMode());
            shadow.setBox(new Rectangle(0, 0, Math.max(size.x, 1), Math.max(size.y, 1)));
            shadow.setAlignment(bitmapText.getAlignment());
            shadow.setVerticalAlignment(bitmapText.getVerticalAlignment());
            shadow.setText(bitmapText.getText());
            shadow.setLocalTranslation(pos.x + 1, pos.y - 1, pos.z);
        }
    }
}
