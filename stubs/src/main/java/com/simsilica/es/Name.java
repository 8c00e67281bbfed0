/* Stand-in for com.simsilica.es.Name (not the real library): the name component. */
package com.simsilica.es;

/**
 *  The name of an entity.
 */
public class Name implements EntityComponent {

    private String name;

    protected Name() {
    }

    public Name( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Name[" + name + "]";
    }
}
