/* Stand-in for com.simsilica.ethereal.EtherealClient (not the real library): the client's time service. */
package com.simsilica.ethereal;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

/**
 *  A client service giving the clock that object positions are shown by.  This
 *  stand-in syncs nothing: it is the local clock less the given drop.
 */
public class EtherealClient extends AbstractClientService {

    private final LocalTimeSource timeSource;

    public EtherealClient() {
        this(100000000L);
    }

    public EtherealClient( long dropNanos ) {
        this.timeSource = new LocalTimeSource(dropNanos);
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
    }
}
