/*
 * Stand-in for com.simsilica.lemur.ListBox (not the real library): shows a window of rows of a
 * VersionedList through a cell renderer, with a scroll slider when there are more items than rows.
 * Clicking a row selects it.
 */
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.list.SelectionModel;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListBox<T> extends Container {
    public static final String ELEMENT_ID = "list";

    private VersionedList<T> model;
    private VersionedReference<List<T>> modelRef;
    private final SelectionModel selection = new SelectionModel();
    private final VersionedReference<Integer> selectionRef = selection.createReference();
    private ValueRenderer<T> cellRenderer;
    private final Container items;
    private final Slider slider;
    private final RangedValueModel scroll = new DefaultRangedValueModel(0, 0, 0);
    private final VersionedReference<Double> scrollRef = scroll.createReference();
    private final List<Panel> cells = new ArrayList<>();
    private final Map<Panel, Integer> rows = new HashMap<>();
    private final GuiComponent selectedBackground;
    private int visibleItems = 5;
    private boolean dirty = true;

    public ListBox( VersionedList<T> model ) {
        this(model, new ElementId(ELEMENT_ID), null);
    }

    public ListBox( VersionedList<T> model, ElementId elementId, String style ) {
        super(new BorderLayout(), false, elementId, style);
        this.items = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.ForcedEven, FillMode.Last),
                                            elementId.child("items"), style), BorderLayout.Position.Center);
        this.slider = new Slider(scroll, Axis.Y);
        GuiComponent bg = GuiGlobals.getInstance().getStyles().getAttributes(elementId.child("selector"), style).get("background");
        this.selectedBackground = bg != null ? bg : new QuadBackgroundComponent(new ColorRGBA(0.3f, 0.5f, 0.8f, 0.5f));
        setCellRenderer(new DefaultCellRenderer<>());
        setModel(model);
        applyStyles();
    }

    public void setModel( VersionedList<T> model ) {
        this.model = model;
        this.modelRef = model.createReference();
        dirty = true;
    }

    public VersionedList<T> getModel() {
        return model;
    }

    public SelectionModel getSelectionModel() {
        return selection;
    }

    public T getSelectedItem() {
        Integer i = selection.getSelection();
        return i == null || i < 0 || i >= model.size() ? null : model.get(i);
    }

    public void setCellRenderer( ValueRenderer<T> renderer ) {
        this.cellRenderer = renderer;
        renderer.configureStyle(getElementId().child("item"), getStyle());
        items.clearChildren();
        cells.clear();
        rows.clear();
        dirty = true;
    }

    public void setVisibleItems( int count ) {
        this.visibleItems = Math.max(0, count);
        dirty = true;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        boolean changed = modelRef.update() | selectionRef.update() | scrollRef.update();
        if( changed || dirty ) {
            dirty = false;
            refresh();
        }
        super.updateLogicalState(tpf);
    }

    private void refresh() {
        int extra = Math.max(0, model.size() - visibleItems);
        if( extra != scroll.getMaximum() ) {
            // The slider's top end shows the first row; keep the same first row when the range changes.
            double first = scroll.getMaximum() - scroll.getValue();
            scroll.setMaximum(extra);
            scroll.setValue(extra - first);
        }
        scrollRef.update();
        if( extra > 0 && slider.getParent() == null ) {
            addChild(slider, BorderLayout.Position.East);
        } else if( extra == 0 && slider.getParent() != null ) {
            removeChild(slider);
        }
        int top = (int)Math.round(extra - scroll.getValue());
        Integer selected = selection.getSelection();
        while( cells.size() > visibleItems ) {
            items.removeChild(cells.remove(cells.size() - 1));
        }
        for( int i = 0; i < visibleItems; i++ ) {
            int index = top + i;
            Panel existing = i < cells.size() ? cells.get(i) : null;
            Panel view;
            if( index < model.size() ) {
                view = cellRenderer.getView(model.get(index), selected != null && selected == index,
                                            existing instanceof Label && rows.containsKey(existing) ? existing : null);
            } else {
                view = existing instanceof Label && !rows.containsKey(existing) ? existing : new Label(" ", getElementId().child("item"), getStyle());
            }
            if( view != existing ) {
                if( existing != null ) {
                    rows.remove(existing);
                }
                if( i < cells.size() ) {
                    cells.set(i, view);
                } else {
                    cells.add(view);
                }
                items.addChild(view, i, 0);
            }
            if( index < model.size() ) {
                if( !rows.containsKey(view) ) {
                    CursorEventControl.addListenersToSpatial(view, new RowListener());
                }
                rows.put(view, index);
                view.setBackground(selected != null && selected == index ? selectedBackground.clone() : null);
            } else {
                rows.remove(view);
                view.setBackground(null);
            }
        }
    }

    private class RowListener extends DefaultCursorListener {
        @Override
        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            Integer row = rows.get((Panel)capture);
            if( event.getButtonIndex() == 0 && row != null ) {
                selection.setSelection(row);
            }
        }

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            event.setConsumed();
            super.cursorButtonEvent(event, target, capture);
        }
    }
}
