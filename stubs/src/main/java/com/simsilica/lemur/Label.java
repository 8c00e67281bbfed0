/* Stand-in for com.simsilica.lemur.Label (not the real library): a panel showing text and an optional icon. */
package com.simsilica.lemur;

import com.jme3.font.BitmapFont;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.component.TextComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.ElementId;

public class Label extends Panel {
    public static final String ELEMENT_ID = "label";

    private TextComponent text;

    public Label( String s ) {
        this(s, true, new ElementId(ELEMENT_ID), null);
    }

    public Label( String s, ElementId elementId ) {
        this(s, true, elementId, null);
    }

    public Label( String s, ElementId elementId, String style ) {
        this(s, true, elementId, style);
    }

    protected Label( String s, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        getGuiControl().addLayers("icon", "text");
        this.text = createText(s, GuiGlobals.getInstance().getDefaultFont());
        getGuiControl().setComponent("text", text);
        if( applyStyles ) {
            applyStyles();
        }
    }

    protected TextComponent createText( String s, BitmapFont font ) {
        return new TextComponent(s, font);
    }

    protected TextComponent getTextComponent() {
        return text;
    }

    @Override
    protected void applyStyle( Attributes attrs ) {
        super.applyStyle(attrs);
        if( attrs.hasAttribute("font") ) {
            setFont(attrs.get("font"));
        }
        if( attrs.hasAttribute("fontSize") ) {
            setFontSize(((Number)attrs.get("fontSize")).floatValue());
        }
        // Only font, fontSize, color and the two text alignments are read from the style here;
        // Lemur's Label also takes attributes such as shadowColor from its style, which this stub
        // ignores.
        if( attrs.hasAttribute("color") ) {
            setColor(attrs.get("color"));
        }
        if( attrs.hasAttribute("textHAlignment") ) {
            setTextHAlignment(attrs.get("textHAlignment"));
        }
        if( attrs.hasAttribute("textVAlignment") ) {
            setTextVAlignment(attrs.get("textVAlignment"));
        }
    }

    public void setText( String s ) {
        text.setText(s);
    }

    public String getText() {
        return text.getText();
    }

    public void setIcon( GuiComponent icon ) {
        getGuiControl().setComponent("icon", icon);
        resetAlpha(icon);
    }

    public void setColor( ColorRGBA color ) {
        text.setColor(color);
    }

    public ColorRGBA getColor() {
        return text.getColor();
    }

    public void setShadowColor( ColorRGBA color ) {
        text.setShadowColor(color);
    }

    public void setFont( BitmapFont font ) {
        text.setFont(font);
    }

    public void setFontSize( float size ) {
        text.setFontSize(size);
    }

    public float getFontSize() {
        return text.getFontSize();
    }

    public void setTextHAlignment( HAlignment a ) {
        text.setHAlignment(a);
    }

    public void setTextVAlignment( VAlignment a ) {
        text.setVAlignment(a);
    }

}
