/* Stand-in for com.simsilica.action.Option (not the real library): one choice offered to the player. */
package com.simsilica.action;

import java.io.Serializable;
import java.util.Arrays;

/**
 *  A choice shown to the player: picking it runs the named action on the target
 *  with the parameters.
 */
public class Option<T> implements Serializable {

    private T target;
    private String actionId;
    private String display;
    private Object[] parameters;

    protected Option() {
    }

    public Option( T target, String actionId, String display, Object... parameters ) {
        this.target = target;
        this.actionId = actionId;
        this.display = display;
        this.parameters = parameters;
    }

    public T getTarget() {
        return target;
    }

    public String getActionId() {
        return actionId;
    }

    public String getDisplay() {
        return display;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "Option[" + display + ", " + target + ", " + actionId + ", " + Arrays.toString(parameters) + "]";
    }
}
