/*
 * Stand-in for com.simsilica.lemur.Spinner (not the real library): shows a SequenceModel's value
 * with up/down buttons. With a value editor the value is a text field: Enter or leaving the field
 * sets the typed value.
 */
package com.simsilica.lemur;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

public class Spinner<T> extends Container {
    public static final String ELEMENT_ID = "spinner";

    private final SequenceModel<T> model;
    private final VersionedReference<T> ref;
    private final ValueRenderer<T> renderer;
    private ValueEditor<T> editor;
    private Panel view;
    private TextField field;

    public Spinner( SequenceModel<T> model ) {
        this(model, new DefaultValueRenderer<>());
    }

    public Spinner( SequenceModel<T> model, ValueRenderer<T> renderer ) {
        super(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.Even), false, new ElementId(ELEMENT_ID), null);
        this.model = model;
        this.ref = model.createReference();
        this.renderer = renderer;
        renderer.configureStyle(getElementId().child("value"), null);
        this.view = addChild(renderer.getView(model.getObject(), false, null), 0, 0);
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Even),
                                                   getElementId().child("buttons")), 1, 0);
        buttons.addChild(new Button("+", getElementId().child("up.button")))
               .addClickCommands(source -> model.setObject(model.getNextObject(model.getObject())));
        buttons.addChild(new Button("-", getElementId().child("down.button")))
               .addClickCommands(source -> model.setObject(model.getPreviousObject(model.getObject())));
        applyStyles();
    }

    public SequenceModel<T> getModel() {
        return model;
    }

    public T getValue() {
        return model.getObject();
    }

    public void setValue( T value ) {
        model.setObject(value);
    }

    public void setValueEditor( ValueEditor<T> editor ) {
        this.editor = editor;
        field = new TextField(editor.format(model.getObject()), getElementId().child("editor"));
        field.getActionMap().put(new KeyAction(KeyInput.KEY_RETURN), (source, key) -> commit());
        field.getActionMap().put(new KeyAction(KeyInput.KEY_NUMPADENTER), (source, key) -> commit());
        field.getControl(com.simsilica.lemur.core.GuiControl.class).addFocusChangeListener(new FocusChangeListener() {
            @Override
            public void focusGained( FocusChangeEvent event ) {
            }

            @Override
            public void focusLost( FocusChangeEvent event ) {
                commit();
            }
        });
        removeChild(view);
        view = addChild(field, 0, 0);
    }

    private void commit() {
        T value = editor.parse(field.getText());
        if( value != null ) {
            model.setObject(value);
        }
        field.setText(editor.format(model.getObject()));
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            if( field != null ) {
                field.setText(editor.format(model.getObject()));
            } else {
                Panel v = renderer.getView(model.getObject(), false, view);
                if( v != view ) {
                    removeChild(view);
                    view = addChild(v, 0, 0);
                }
            }
        }
        super.updateLogicalState(tpf);
    }
}
