/* Stand-in for com.simsilica.bpos.LargeObject (not the real library): marks an entity as a large object. */
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 *  Marks an entity that is seen from farther away than ordinary objects.
 */
public class LargeObject implements EntityComponent {
}
