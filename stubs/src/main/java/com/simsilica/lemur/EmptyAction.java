/* Stand-in for com.simsilica.lemur.EmptyAction (not the real library): an action that does nothing (e.g. "Cancel" in an option panel). */
package com.simsilica.lemur;

public class EmptyAction extends Action {
    public EmptyAction( String name ) {
        super(name);
    }

    @Override
    public void execute( Button source ) {
    }
}
