/* Stand-in for com.simsilica.lemur.TextField (not the real library): a text entry panel that takes focus on click and takes typed keys while focused. */
package com.simsilica.lemur;

import com.jme3.font.BitmapFont;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.TextEntryComponent;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;

import java.util.Map;

public class TextField extends Panel {
    public static final String ELEMENT_ID = "textField";

    private final TextEntryComponent text;

    public TextField( String s ) {
        this(new DocumentModel(s), true, new ElementId(ELEMENT_ID), null);
    }

    public TextField( DocumentModel model ) {
        this(model, true, new ElementId(ELEMENT_ID), null);
    }

    public TextField( String s, ElementId elementId ) {
        this(new DocumentModel(s), true, elementId, null);
    }

    protected TextField( DocumentModel model, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        getGuiControl().addLayers("text");
        this.text = new TextEntryComponent(model, GuiGlobals.getInstance().getDefaultFont());
        getGuiControl().setComponent("text", text);
        getGuiControl().setKeyHandler(text::handleKey);
        getGuiControl().addFocusChangeListener(new FocusChangeListener() {
            @Override
            public void focusGained( FocusChangeEvent event ) {
                text.setFocused(true);
            }

            @Override
            public void focusLost( FocusChangeEvent event ) {
                text.setFocused(false);
            }
        });
        // This listener only consumes the click and does not itself request focus. Lemur's
        // TextField asks for focus when it is clicked.
        CursorEventControl.addListenersToSpatial(this, new DefaultCursorListener() {
            @Override
            public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
                event.setConsumed();
            }
        });
        if( applyStyles ) {
            applyStyles();
        }
    }

    protected TextEntryComponent getTextEntryComponent() {
        return text;
    }

    @Override
    protected void applyStyle( Attributes attrs ) {
        super.applyStyle(attrs);
        if( attrs.hasAttribute("font") ) {
            text.setFont(attrs.<BitmapFont>get("font"));
        }
        if( attrs.hasAttribute("fontSize") ) {
            text.setFontSize(((Number)attrs.get("fontSize")).floatValue());
        }
        if( attrs.hasAttribute("color") ) {
            text.setColor(attrs.<ColorRGBA>get("color"));
        }
    }

    public DocumentModel getDocumentModel() {
        return text.getDocumentModel();
    }

    public Map<KeyAction, KeyActionListener> getActionMap() {
        return text.getActionMap();
    }

    public String getText() {
        return text.getText();
    }

    public void setText( String s ) {
        text.setText(s);
    }

    public void setSingleLine( boolean f ) {
        text.setSingleLine(f);
    }

    public void setPreferredLineCount( int count ) {
        text.setPreferredLineCount(count);
    }

    public void setPreferredWidth( float width ) {
        text.setPreferredWidth(width);
    }

    public void setColor( ColorRGBA color ) {
        text.setColor(color);
    }

    public void setFontSize( float size ) {
        text.setFontSize(size);
    }
}
