/* Stand-in for com.simsilica.lemur.input.FunctionId (not the real library): a named input function in a group. */
package com.simsilica.lemur.input;

import java.util.Objects;

public class FunctionId {
    public static final String DEFAULT_GROUP = "default";

    private final String group;
    private final String id;

    public FunctionId( String id ) {
        this(DEFAULT_GROUP, id);
    }

    public FunctionId( String group, String id ) {
        this.group = group;
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof FunctionId) ) {
            return false;
        }
        FunctionId other = (FunctionId)o;
        return Objects.equals(group, other.group) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, id);
    }

    @Override
    public String toString() {
        return "FunctionId[" + group + ":" + id + "]";
    }
}
