/* Stand-in for com.simsilica.es.EntityComponentListener (not the real library): hears component changes. */
package com.simsilica.es;

/**
 *  Told of every component change of an entity store, on the thread that made it.
 */
public interface EntityComponentListener {

    public void componentChange( EntityChange change );
}
