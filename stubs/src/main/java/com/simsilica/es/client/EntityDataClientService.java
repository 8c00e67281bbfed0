/* Stand-in for com.simsilica.es.client.EntityDataClientService (not the real library): the server's entities on the client. */
package com.simsilica.es.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.StringIndex;
import com.simsilica.es.WatchedEntity;
import com.simsilica.es.server.EntityChangeListener;
import com.simsilica.es.server.EntityDataSession;

/**
 *  Gives the client an EntityData that mirrors the server's entities: the
 *  first read of a component type subscribes to it, after which the server
 *  sends every component of that type and each change.  Entity sets and
 *  watched entities see those changes as they do local ones.
 */
public class EntityDataClientService extends AbstractClientService {

    private RmiClientService rmi;
    private final RemoteEntityData ed = new RemoteEntityData();

    public EntityDataClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        rmi.share(new EntityChangeListener() {
                @Override
                public void entityChange( EntityChange change ) {
                    ed.apply(change);
                }
            }, EntityChangeListener.class);
    }

    public EntityData getEntityData() {
        return ed;
    }

    protected EntityDataSession getSession() {
        EntityDataSession result = rmi.getRemoteObject(EntityDataSession.class);
        if( result == null ) {
            throw new IllegalStateException("No entity data session from the server yet");
        }
        return result;
    }

    /**
     * Zay-ES-Net's RemoteEntityData is read-only and throws UnsupportedOperationException from
     * createEntity, setComponent and removeComponent; this stub inherits DefaultEntityData's
     * writes instead. A client-side set or remove therefore succeeds but changes only this local
     * copy, and the server never hears of it, until a server change to the same component replaces
     * it through apply().
     */
    private class RemoteEntityData extends DefaultEntityData {
        private final Set<Class> subscribed = ConcurrentHashMap.newKeySet();
        private final RemoteStrings strings = new RemoteStrings();

        protected void apply( EntityChange change ) {
            if( change.getComponent() == null ) {
                super.removeComponent(change.getEntityId(), change.getComponentType());
            } else {
                super.setComponent(change.getEntityId(), change.getComponent());
            }
        }

        protected void subscribe( ComponentFilter filter, Class... types ) {
            if( filter != null ) {
                subscribe(filter.getComponentType());
            }
            for( Class type : types ) {
                subscribe(type);
            }
        }

        protected void subscribe( Class type ) {
            if( !subscribed.contains(type) ) {
                synchronized( this ) {
                    if( !subscribed.contains(type) ) {
                        getSession().subscribe(type);
                        subscribed.add(type);
                    }
                }
            }
        }

        @Override
        public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type ) {
            subscribe(type);
            return super.getComponent(entityId, type);
        }

        @Override
        public Entity getEntity( EntityId entityId, Class... types ) {
            subscribe(null, types);
            return super.getEntity(entityId, types);
        }

        @Override
        public Set<EntityId> findEntities( ComponentFilter filter, Class... types ) {
            subscribe(filter, types);
            return super.findEntities(filter, types);
        }

        @Override
        public EntitySet getEntities( ComponentFilter filter, Class... types ) {
            subscribe(filter, types);
            return super.getEntities(filter, types);
        }

        @Override
        public WatchedEntity watchEntity( EntityId entityId, Class... types ) {
            subscribe(null, types);
            return super.watchEntity(entityId, types);
        }

        @Override
        public StringIndex getStrings() {
            return strings;
        }
    }

    private class RemoteStrings extends StringIndex {
        private final Map<Integer, String> cache = new ConcurrentHashMap<>();

        @Override
        public int getStringId( String s, boolean add ) {
            return getSession().getStringId(s, add);
        }

        @Override
        public String getString( int id ) {
            String result = cache.get(id);
            if( result == null ) {
                result = getSession().getString(id);
                if( result != null ) {
                    cache.put(id, result);
                }
            }
            return result;
        }
    }
}
