/* Stand-in for com.simsilica.lemur.Action (not the real library): a named thing a button runs. */
package com.simsilica.lemur;

public abstract class Action {
    private String name;
    private boolean enabled = true;

    protected Action() {
    }

    protected Action( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public abstract void execute( Button source );
}
