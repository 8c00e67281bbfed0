/* Stand-in for com.simsilica.lemur.ActionButton (not the real library): a button that shows an action's name and runs it. */
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;

public class ActionButton extends Button {
    private final Action action;

    public ActionButton( Action action ) {
        this(action, new ElementId(ELEMENT_ID));
    }

    public ActionButton( Action action, ElementId elementId ) {
        super(action.getName(), true, elementId, null);
        this.action = action;
        addClickCommands(source -> {
            if( action.isEnabled() ) {
                action.execute(this);
            }
        });
    }

    public Action getAction() {
        return action;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        // Follows the action's name, which its owner may change (e.g. "Pause"/"Resume").
        setText(action.getName());
        super.updateLogicalState(tpf);
    }
}
