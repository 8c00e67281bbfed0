/* Stand-in for the change feed of com.simsilica.es networking (not the real library): component changes sent to a client. */
package com.simsilica.es.server;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityChange;

/**
 *  Told of each change to the components of the subscribed types, in order.
 */
public interface EntityChangeListener {

    @Asynchronous
    public void entityChange( EntityChange change );
}
