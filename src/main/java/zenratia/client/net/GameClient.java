package zenratia.client.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.jme3.network.Client;
import com.jme3.network.Network;
import com.jme3.network.service.ClientService;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.net.client.ChatClientService;

import zenratia.net.NetClasses;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.DataSessionClientService;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game's network client: holds the client services (the game's own ones
 *  are created here, others may be added before connect()) and the jME
 *  client that connect() makes and start() starts.
 */
public class GameClient {

    static Logger log = LoggerFactory.getLogger(GameClient.class);

    private final List<ClientService> services = new ArrayList<>();
    /**
     * volatile because getClient() reads it without the lock.
     */
    private volatile Client client;
    private boolean started;
    private boolean closed;

    public GameClient() {
        // Message classes are registered before any service or connection is made.
        NetClasses.register();
        services.add(new RpcClientService());
        services.add(new RmiClientService());
        services.add(new AccountClientService());
        services.add(new EntityDataClientService());
        services.add(new EtherealClient());
        services.add(new WorldClientService());
        services.add(new DataSessionClientService());
        services.add(new GameSessionClientService());
        services.add(new ChatClientService());
    }

    /**
     *  The jME client, null until connect() has made it.
     */
    public Client getClient() {
        return client;
    }

    public synchronized void addService( ClientService service ) {
        services.add(service);
        // A service added after connect() goes straight into the running client's services as
        // well.
        if( client != null ) {
            client.getServices().addService(service);
        }
    }

    /**
     *  Returns the first service that is an instance of the type (a class or
     *  an interface such as AccountSession), or null.
     */
    public synchronized <T> T getService( Class<T> type ) {
        // Returns the first match in insertion order, so the built-in services come before ones
        // added later of the same type.
        for( ClientService s : services ) {
            if( type.isInstance(s) ) {
                return type.cast(s);
            }
        }
        return null;
    }

    /**
     *  Connects to the server and makes the client with all services, without
     *  starting it.  Blocks.
     */
    public void connect( String host, int port ) throws IOException {
        log.info("connect(" + host + ", " + port + ")");
        // Connecting runs outside the lock, so close() can run while this blocks.
        Client c = Network.connectToServer(host, port);
        synchronized( this ) {
            this.client = c;
            for( ClientService s : services ) {
                c.getServices().addService(s);
            }
            // A close() made while connecting only set the flag; the new client is closed here.
            if( closed ) {
                closeClient();
            }
        }
    }

    public synchronized void start() {
        // Must follow connect(), which sets client. After close(), starting does nothing.
        if( !closed ) {
            started = true;
            client.start();
        }
    }

    /**
     *  Closes the client; if connect() is still running, the client is closed
     *  as soon as it is made.
     */
    public synchronized void close() {
        // Closing a second time does nothing.
        if( closed ) {
            return;
        }
        closed = true;
        closeClient();
    }

    private void closeClient() {
        if( client == null ) {
            return;
        }
        if( !started ) {
            // A jME client can only be closed once started; starting it here
            // releases the connection that connect() made.
            started = true;
            client.start();
        }
        // The client is only closed if it actually started.
        if( client.isStarted() ) {
            client.close();
        }
    }
}
