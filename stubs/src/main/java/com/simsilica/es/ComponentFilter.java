/* Stand-in for com.simsilica.es.ComponentFilter (not the real library): a test on one component type. */
package com.simsilica.es;

import java.io.Serializable;

/**
 *  Accepts or rejects a component of one type.
 */
public interface ComponentFilter<T extends EntityComponent> extends Serializable {

    public Class<T> getComponentType();

    public boolean evaluate( EntityComponent c );
}
