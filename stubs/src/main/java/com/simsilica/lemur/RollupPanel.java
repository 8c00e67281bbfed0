/* Stand-in for com.simsilica.lemur.RollupPanel (not the real library): a title button that shows or hides its contents. */
package com.simsilica.lemur;

import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

public class RollupPanel extends Container {
    public static final String ELEMENT_ID = "rollup";

    private final String title;
    private final Panel contents;
    private final Button titleButton;
    private final CheckboxModel openModel = new DefaultCheckboxModel(true);
    private final VersionedReference<Boolean> openRef = openModel.createReference();

    public RollupPanel( String title, Panel contents, String style ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even), false, new ElementId(ELEMENT_ID), style);
        this.title = title;
        this.contents = contents;
        this.titleButton = addChild(new Button(title, getElementId().child("title"), style));
        titleButton.addClickCommands(source -> openModel.setChecked(!openModel.isChecked()));
        resetOpen();
        applyStyles();
    }

    public CheckboxModel getOpenModel() {
        return openModel;
    }

    public void setOpen( boolean open ) {
        openModel.setChecked(open);
        resetOpen();
    }

    private void resetOpen() {
        boolean open = openModel.isChecked();
        titleButton.setText((open ? "- " : "+ ") + title);
        if( open && contents.getParent() == null ) {
            addChild(contents, 1, 0);
        } else if( !open && contents.getParent() != null ) {
            removeChild(contents);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( openRef.update() ) {
            resetOpen();
        }
        super.updateLogicalState(tpf);
    }
}
