/* Stand-in for com.simsilica.es.EntityComponent (not the real library): the marker type of entity components. */
package com.simsilica.es;

import java.io.Serializable;

/**
 *  A component of an entity.  Components are treated as immutable values and are
 *  Serializable so that a store can be written to disk.
 */
public interface EntityComponent extends Serializable {
}
