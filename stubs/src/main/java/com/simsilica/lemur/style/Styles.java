/*
 * Stand-in for com.simsilica.lemur.style.Styles (not the real library): keeps style attributes per
 * style name and element id. No style script is run; every style starts from a built-in readable
 * look (light text on dark translucent backgrounds) that the code's own selectors then override.
 */
package com.simsilica.lemur.style;

import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.component.QuadBackgroundComponent;

import java.util.HashMap;
import java.util.Map;

public class Styles {
    private final Map<String, Map<String, Attributes>> styles = new HashMap<>();
    private String defaultStyle = "glass";

    public void setDefaultStyle( String style ) {
        this.defaultStyle = style;
    }

    public Attributes getSelector( ElementId id, String style ) {
        return getSelector(id.getId(), style);
    }

    public Attributes getSelector( String id, String style ) {
        return getStyle(style).computeIfAbsent(id, k -> new Attributes());
    }

    /**
     * Returns the attributes for the id, merged from its least specific suffix ("button") to the
     * whole id ("help.popup.button").
     */
    public Attributes getAttributes( ElementId id, String style ) {
        Map<String, Attributes> map = getStyle(style == null ? defaultStyle : style);
        Attributes result = new Attributes();
        String s = id.getId();
        String[] parts = s.split("\\.");
        for( int i = parts.length - 1; i >= 0; i-- ) {
            String key = String.join(".", java.util.Arrays.copyOfRange(parts, i, parts.length));
            Attributes a = map.get(key);
            if( a != null ) {
                result.merge(a);
            }
        }
        return result;
    }

    private Map<String, Attributes> getStyle( String style ) {
        Map<String, Attributes> map = styles.get(style);
        if( map == null ) {
            map = new HashMap<>();
            styles.put(style, map);
            initDefaults(map);
        }
        return map;
    }

    private static Attributes sel( Map<String, Attributes> map, String id ) {
        return map.computeIfAbsent(id, k -> new Attributes());
    }

    private static QuadBackgroundComponent bg( float r, float g, float b, float a ) {
        return new QuadBackgroundComponent(new ColorRGBA(r, g, b, a));
    }

    private void initDefaults( Map<String, Attributes> map ) {
        ColorRGBA text = new ColorRGBA(0.9f, 0.9f, 0.85f, 1);
        sel(map, "label").set("color", text).set("insets", new Insets3f(2, 2, 2, 2));
        sel(map, "window").set("background", bg(0.08f, 0.1f, 0.14f, 0.88f))
                .set("insets", new Insets3f(6, 6, 6, 6));
        sel(map, "title").set("color", new ColorRGBA(1f, 0.85f, 0.5f, 1))
                .set("background", bg(0.15f, 0.18f, 0.26f, 0.9f))
                .set("textHAlignment", HAlignment.Center).set("insets", new Insets3f(3, 4, 3, 4));
        sel(map, "button").set("color", new ColorRGBA(0.75f, 0.9f, 1f, 1))
                .set("background", bg(0.18f, 0.28f, 0.42f, 0.9f))
                .set("highlightColor", new ColorRGBA(1f, 1f, 0.5f, 1))
                .set("textHAlignment", HAlignment.Center)
                .set("insets", new Insets3f(3, 6, 3, 6));
        sel(map, "checkbox").set("background", null).set("textHAlignment", HAlignment.Left);
        sel(map, "textField").set("color", ColorRGBA.White)
                .set("background", bg(0.02f, 0.02f, 0.04f, 0.9f)).set("insets", new Insets3f(2, 3, 2, 3));
        sel(map, "list.items").set("background", bg(0.02f, 0.02f, 0.04f, 0.6f));
        sel(map, "list.selector").set("background", bg(0.3f, 0.5f, 0.8f, 0.5f));
        sel(map, "popup").set("background", bg(0.03f, 0.04f, 0.08f, 0.95f))
                .set("insets", new Insets3f(2, 2, 2, 2));
        sel(map, "slider").set("background", bg(0.02f, 0.02f, 0.04f, 0.6f));
        sel(map, "slider.thumb.button").set("background", bg(0.5f, 0.6f, 0.8f, 1f))
                .set("insets", new Insets3f(0, 0, 0, 0));
        sel(map, "progress.container").set("background", bg(0.02f, 0.02f, 0.04f, 0.8f));
        sel(map, "progress.value").set("background", bg(0.2f, 0.6f, 0.3f, 0.9f));
        sel(map, "progress.label").set("textHAlignment", HAlignment.Center);
        sel(map, "tab.button").set("background", bg(0.12f, 0.16f, 0.24f, 0.9f));
        sel(map, "tabbedPanel.container").set("background", bg(0.05f, 0.07f, 0.1f, 0.6f));
        sel(map, "rollup.title").set("background", bg(0.15f, 0.18f, 0.26f, 0.9f));
    }
}
