/* Stand-in for com.simsilica.state.DebugHudState (not the real library): a column of named debug values on the screen. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Shows name/value rows in the top right corner of the screen.  Callers
 *  get a holder per value and set its text.  Starts disabled.
 */
public class DebugHudState extends BaseAppState {

    public static final ElementId CONTAINER_ID = new ElementId("debugHud.container");
    public static final ElementId NAME_ID = CONTAINER_ID.child("name.label");
    public static final ElementId VALUE_ID = CONTAINER_ID.child("value.label");

    public enum Location { Right }

    private Container right;
    private Map<String, DebugValue> values = new LinkedHashMap<>();

    public DebugHudState() {
        // Shown only when something (the HUD stats) enables it
        setEnabled(false);
    }

    /**
     * This stub ignores the location argument and puts every value in the one right-hand column,
     * while the SiO2 DebugHudState places each value in the container for the Location it is
     * given.
     */
    public VersionedHolder<String> createDebugValue( String name, Location location ) {
        DebugValue value = values.get(name);
        if( value == null ) {
            value = new DebugValue(name);
            values.put(name, value);
            if( right != null ) {
                value.attach();
            }
        }
        return value.holder;
    }

    public void removeDebugValue( String name ) {
        DebugValue value = values.remove(name);
        if( value != null && right != null ) {
            right.removeChild(value.name);
            right.removeChild(value.value);
        }
    }

    @Override
    protected void initialize( Application app ) {
        right = new Container(CONTAINER_ID);
        for( DebugValue value : values.values() ) {
            value.attach();
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(right);
    }

    @Override
    public void update( float tpf ) {
        for( DebugValue value : values.values() ) {
            value.update();
        }
        Vector3f size = right.getPreferredSize();
        right.setLocalTranslation(getApplication().getCamera().getWidth() - size.x,
                                  getApplication().getCamera().getHeight(), 0);
    }

    @Override
    protected void onDisable() {
        right.removeFromParent();
    }

    private class DebugValue {
        private VersionedHolder<String> holder = new VersionedHolder<>("");
        private VersionedReference<String> ref = holder.createReference();
        private Label name;
        private Label value;
        private String text;

        DebugValue( String text ) {
            this.text = text;
        }

        void attach() {
            name = right.addChild(new Label(text + ":", NAME_ID));
            value = right.addChild(new Label(String.valueOf(holder.getObject()), VALUE_ID), 1);
        }

        void update() {
            if( ref.update() ) {
                value.setText(String.valueOf(ref.get()));
            }
        }
    }
}
