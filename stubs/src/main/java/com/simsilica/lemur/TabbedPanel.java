/* Stand-in for com.simsilica.lemur.TabbedPanel (not the real library): a row of tab buttons over the selected tab's contents. */
package com.simsilica.lemur;

import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

public class TabbedPanel extends Container {
    public static final String ELEMENT_ID = "tabbedPanel";

    private final Container tabButtons;
    private final VersionedHolder<Tab> selection = new VersionedHolder<>();
    private final VersionedReference<Tab> selectionRef = selection.createReference();

    public class Tab {
        private final String title;
        private final Panel contents;

        Tab( String title, Panel contents ) {
            this.title = title;
            this.contents = contents;
        }

        public Panel getContents() {
            return contents;
        }
    }

    public TabbedPanel() {
        super(new BorderLayout(), false, new ElementId(ELEMENT_ID), null);
        this.tabButtons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.None, FillMode.Even),
                                                 getElementId().child("tabs")), BorderLayout.Position.North);
        applyStyles();
    }

    public Panel addTab( String title, Panel contents ) {
        Tab tab = new Tab(title, contents);
        Button b = tabButtons.addChild(new Button(title, new ElementId("tab.button")));
        b.addClickCommands(source -> selection.updateObject(tab));
        if( selection.getObject() == null ) {
            selection.setObject(tab);
            resetContents();
        }
        return contents;
    }

    public VersionedHolder<Tab> getSelectionModel() {
        return selection;
    }

    private void resetContents() {
        Tab tab = selection.getObject();
        if( tab != null ) {
            addChild(tab.getContents(), BorderLayout.Position.Center);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( selectionRef.update() ) {
            resetContents();
        }
        super.updateLogicalState(tpf);
    }
}
