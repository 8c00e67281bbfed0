/*
 * Stand-in for com.simsilica.lemur.Button (not the real library): a label that highlights under the
 * mouse and runs its click commands when the left button is pressed and released on it.
 */
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Button extends Label {
    public static final String ELEMENT_ID = "button";

    private final List<Command<? super Button>> clickCommands = new ArrayList<>();
    private ColorRGBA color;
    private ColorRGBA highlightColor;
    private boolean highlighted;
    private boolean pressed;
    private boolean enabled = true;

    public Button( String s ) {
        this(s, true, new ElementId(ELEMENT_ID), null);
    }

    public Button( String s, ElementId elementId ) {
        this(s, true, elementId, null);
    }

    public Button( String s, ElementId elementId, String style ) {
        this(s, true, elementId, style);
    }

    protected Button( String s, boolean applyStyles, ElementId elementId, String style ) {
        super(s, false, elementId, style);
        this.color = super.getColor().clone();
        CursorEventControl.addListenersToSpatial(this, new ButtonListener());
        if( applyStyles ) {
            applyStyles();
        }
    }

    @Override
    protected void applyStyle( Attributes attrs ) {
        super.applyStyle(attrs);
        if( attrs.hasAttribute("highlightColor") ) {
            highlightColor = attrs.get("highlightColor");
        }
    }

    @SafeVarargs
    public final void addClickCommands( Command<? super Button>... commands ) {
        clickCommands.addAll(Arrays.asList(commands));
    }

    public void setEnabled( boolean enabled ) {
        if( this.enabled == enabled ) {
            return;
        }
        this.enabled = enabled;
        resetColor();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setColor( ColorRGBA color ) {
        this.color = color.clone();
        resetColor();
    }

    @Override
    public ColorRGBA getColor() {
        return color;
    }

    private void resetColor() {
        ColorRGBA c = color;
        if( !enabled ) {
            c = new ColorRGBA(0.5f, 0.5f, 0.5f, color.a);
        } else if( highlighted && highlightColor != null ) {
            c = highlightColor;
        }
        super.setColor(c);
    }

    /** Runs the click commands as if the button was clicked. */
    public void click() {
        for( Command<? super Button> c : new ArrayList<>(clickCommands) ) {
            c.execute(this);
        }
    }

    private class ButtonListener extends DefaultCursorListener {
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Only left-button press and release are handled, and only click commands run. Lemur's
            // Button also fires command maps for its other ButtonAction values (down, up,
            // highlight and focus changes); this stub has none of those.
            if( event.getButtonIndex() != 0 ) {
                return;
            }
            event.setConsumed();
            if( event.isPressed() ) {
                pressed = enabled;
            } else {
                boolean over = target == Button.this;
                if( pressed && over && enabled ) {
                    pressed = false;
                    Button.this.click();
                }
                pressed = false;
            }
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
            highlighted = true;
            resetColor();
        }

        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
            highlighted = false;
            resetColor();
        }
    }
}
