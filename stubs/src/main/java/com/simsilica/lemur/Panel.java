/*
 * Stand-in for com.simsilica.lemur.Panel (not the real library): the base GUI element, a jME Node
 * with a GuiControl holding its layers (border, background, insets, then the subclass's own).
 */
package com.simsilica.lemur;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.ColoredComponent;
import com.simsilica.lemur.component.InsetsComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.effect.Effect;
import com.simsilica.lemur.effect.EffectControl;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.ElementId;

public class Panel extends Node {
    public static final String ELEMENT_ID = "panel";

    private final GuiControl guiControl;
    private final ElementId elementId;
    private final String style;
    private float alpha = 1;

    public Panel( ElementId elementId ) {
        this(true, elementId, null);
    }

    protected Panel( boolean applyStyles, ElementId elementId, String style ) {
        super(elementId.getId());
        this.elementId = elementId;
        this.style = style;
        this.guiControl = new GuiControl("border", "background", "insets");
        addControl(guiControl);
        if( applyStyles ) {
            applyStyles();
        }
    }

    /** Applies the style attributes for this element's id; subclass constructors call it last. */
    protected void applyStyles() {
        GuiGlobals globals = GuiGlobals.getInstance();
        if( globals != null ) {
            applyStyle(globals.getStyles().getAttributes(elementId, style));
        }
    }

    /**
     * This stub applies only the background, border, insets and preferredSize attributes, unlike
     * Lemur, whose styling applies every attribute that matches a style-attribute setter on the
     * element.
     */
    protected void applyStyle( Attributes attrs ) {
        if( attrs.hasAttribute("background") ) {
            setBackground(copy(attrs.get("background")));
        }
        if( attrs.hasAttribute("border") ) {
            setBorder(copy(attrs.get("border")));
        }
        if( attrs.hasAttribute("insets") ) {
            setInsets(attrs.get("insets"));
        }
        if( attrs.hasAttribute("preferredSize") ) {
            setPreferredSize(attrs.get("preferredSize"));
        }
    }

    protected static GuiComponent copy( Object o ) {
        return o == null ? null : ((GuiComponent)o).clone();
    }

    public ElementId getElementId() {
        return elementId;
    }

    public String getStyle() {
        return style;
    }

    protected GuiControl getGuiControl() {
        return guiControl;
    }

    public Vector3f getPreferredSize() {
        return guiControl.getPreferredSize();
    }

    public void setPreferredSize( Vector3f size ) {
        guiControl.setPreferredSize(size);
    }

    public Vector3f getSize() {
        return guiControl.getSize();
    }

    public void setBackground( GuiComponent bg ) {
        guiControl.setComponent("background", bg);
        resetAlpha(bg);
    }

    public GuiComponent getBackground() {
        return guiControl.getComponent("background");
    }

    public void setBorder( GuiComponent border ) {
        guiControl.setComponent("border", border);
        resetAlpha(border);
    }

    public void setInsets( Insets3f insets ) {
        setInsetsComponent(insets == null ? null : new InsetsComponent(insets));
    }

    public void setInsetsComponent( InsetsComponent c ) {
        guiControl.setComponent("insets", c);
    }

    /** Sets the alpha of every coloured layer of this panel and of the panels inside it. */
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        for( String layer : new String[] {"border", "background", "icon", "text"} ) {
            resetAlpha(guiControl.getComponent(layer));
        }
        for( Spatial child : getChildren() ) {
            if( child instanceof Panel ) {
                ((Panel)child).setAlpha(alpha);
            }
        }
    }

    public float getAlpha() {
        return alpha;
    }

    protected void resetAlpha( GuiComponent c ) {
        if( c instanceof ColoredComponent ) {
            ((ColoredComponent)c).setAlpha(alpha);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Panel> void addEffect( String name, Effect<? super T> effect ) {
        EffectControl<T> control = getControl(EffectControl.class);
        if( control == null ) {
            control = new EffectControl<>();
            addControl(control);
        }
        control.addEffect(name, effect);
    }

    @SuppressWarnings("unchecked")
    public void runEffect( String name ) {
        EffectControl<Panel> control = getControl(EffectControl.class);
        if( control != null ) {
            control.runEffect(name);
        }
    }
}
