/* Stand-in for com.simsilica.es.server.EntityDataHostedService (not the real library): shares an entity store with the clients. */
package com.simsilica.es.server;

import java.util.HashSet;
import java.util.Set;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Gives each connection an EntityDataSession on the store: the connection
 *  subscribes to component types and is then sent their components and every
 *  change to them.
 */
public class EntityDataHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(EntityDataHostedService.class);

    private static final String ATTRIBUTE = EntityDataHostedService.class.getName();

    private final DefaultEntityData ed;
    private RmiHostedService rmi;

    public EntityDataHostedService( DefaultEntityData ed ) {
        this.ed = ed;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        Session session = new Session(rmi.getRmiRegistry(conn));
        conn.setAttribute(ATTRIBUTE, session);
        ed.addEntityComponentListener(session);
        session.rmi.share(session, EntityDataSession.class);
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        Session session = conn.getAttribute(ATTRIBUTE);
        if( session != null ) {
            ed.removeEntityComponentListener(session);
        }
    }

    private class Session implements EntityDataSession, EntityComponentListener {
        private final RmiRegistry rmi;
        private final Set<Class> types = new HashSet<>();
        private EntityChangeListener remote;

        public Session( RmiRegistry rmi ) {
            this.rmi = rmi;
        }

        @Override
        public synchronized void subscribe( Class type ) {
            if( remote == null ) {
                remote = rmi.getRemoteObject(EntityChangeListener.class);
            }
            if( !types.add(type) ) {
                return;
            }
            // Changes made meanwhile wait for the lock, so they arrive after these
            for( com.simsilica.es.EntityId id : ed.getEntityIds(type) ) {
                remote.entityChange(new EntityChange(id, type, ed.getComponent(id, type)));
            }
        }

        @Override
        public synchronized void componentChange( EntityChange change ) {
            if( types.contains(change.getComponentType()) ) {
                try {
                    remote.entityChange(change);
                } catch( RuntimeException e ) {
                    // The connection is going; the change must not fail for the server
                    log.warn("Error sending change:" + change, e);
                }
            }
        }

        @Override
        public int getStringId( String s, boolean add ) {
            return ed.getStrings().getStringId(s, add);
        }

        @Override
        public String getString( int id ) {
            return ed.getStrings().getString(id);
        }
    }
}
