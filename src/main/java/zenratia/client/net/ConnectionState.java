/*
 * Owns a GameClient for a host and port fixed at construction and reports its connection lifecycle
 * to a string-keyed state machine. initialize records the render thread and starts a Connector
 * thread, which connects, registers the observer and starts the client unless close was called
 * meanwhile. Observer callbacks are enqueued onto the application thread. There they install the
 * server time source into TimeState and fire "success" or "disconnect" on the state machine. The
 * closing flag is shared between close and the connector thread.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.ErrorListener;
import com.jme3.network.service.ClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fsm.StateMachine;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the provisioning and configuring of the client
 *  from values provided through construction.
 *
 */
public class ConnectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    private StateMachine<String, String> fsm;    
    
    private String host;
    private int port;
    private GameClient client;
    private ConnectionObserver connectionObserver = new ConnectionObserver(); 
    private Connector connector;
    /**
     * This is set in initialize, and isRenderThread compares the current thread against it.
     */
    private Thread renderThread;
    /**
     * This flag is atomic because the Connector thread reads it while close sets it from another
     * thread.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);
    private Supplier<String> tokenSupplier;
        
    public ConnectionState( StateMachine<String, String> fsm, 
                            String host, int port,
                            Supplier<String> tokenSupplier ) {
        this.fsm = fsm;
        this.host = host;
        this.port = port;
        this.tokenSupplier = tokenSupplier;
        this.client = new GameClient();
    }

    public int getClientId() {
        // The result is -1 until connect has created the underlying network client.
        if( client.getClient() == null ) {
            return -1;
        }
        return client.getClient().getId(); 
    }

    public TimeSource getRemoteTimeSource() {
        // An EtherealClient service must have been added, or this dereferences a null service.
        return getService(EtherealClient.class).getTimeSource();
    }
    
    public EntityData getEntityData() {
        // An EntityDataClientService must have been added, or this dereferences a null service.
        return getService(EntityDataClientService.class).getEntityData();
    }
    
    /**
     *  Adds a client service to the game client.
     */
    public void addService( ClientService service ) {
        client.addService(service);
    }
    
    public <T> T getService( Class<T> type ) {
        if( client == null ) {
            return null;
        }
        return client.getService(type);
    }

    public void close() {
        // Only the first call closes the client; later calls return at once.
        if( closing.get() ) {
            return;
        }
        closing.set(true);
        if( client != null ) {
            client.close();
        }
    }
 
    @Override
    protected void initialize( Application app ) {
        // getState returns the first attached ConnectionState, so a second instance attached after
        // another one throws here.
        if( getState(ConnectionState.class) != this ) {
            throw new RuntimeException("More than one ConnectionState is not yet allowed.");
        }
    
        // Initialize runs on the render thread
        this.renderThread = Thread.currentThread();
        
        // Connecting happens on its own thread so that initialize does not block the render
        // thread.
        this.connector = new Connector();
        this.connector.start();
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }
        
    @Override
    protected void onEnable() {
    }
    
    @Override
    protected void onDisable() {
    }

    protected boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }
               
    protected void onError( Throwable t ) {
        // Errors reuse the "disconnect" transition, with the throwable as the trigger argument.
        fsm.trigger("disconnect", t);
    }
    
    protected void onConnected() {
        log.info("onConnected()");
        // Grab the server time source so that subsystems will use it
        getState(TimeState.class).setTimeSource(getRemoteTimeSource());
        
        // Only signal success if the state machine is still running.
        if( fsm.isRunning() ) {
            fsm.trigger("success");
        }
    }
    
    protected void onDisconnected( ClientStateListener.DisconnectInfo info ) {
        log.info("onDisconnected(" + info + ")");
        
        // Only worry about disconnecting from the FSM if it still cares
        if( fsm.isRunning() ) {        
            fsm.trigger("disconnect", info);
        }
    }
 
    /**
     * This observer is registered with the network client for both state changes and errors. Each
     * callback only logs and enqueues work onto the application thread, where the state machine
     * and app states are touched.
     */
    private class ConnectionObserver implements ClientStateListener, ErrorListener<Client> {
        public void clientConnected( Client c ) {
            log.info("clientConnected(" + c + ")");
            getApplication().enqueue(new Callable<Object>(){
                    public Object call() {
                        onConnected();
                        return null;
                    }
                });
        }

        public void clientDisconnected( Client c, DisconnectInfo info ) {
            log.info("clientDisconnected(" + c + ", " + info + ")");
            getApplication().enqueue(new Callable<Object>(){
                    public Object call() {
                        onDisconnected(info);
                        return null;
                    }
                });
        }

        public void handleError( Client source, Throwable throwable ) {
            log.error("Connection error", throwable);
            getApplication().enqueue(new Callable<Object>(){
                    public Object call() {
                        onError(throwable);
                        return null;
                    }
                });
        }
    }

    /**
     *  Provisions the client connection on a background thread.
     */
    private class Connector extends Thread {
    
        public Connector() {
        }
        
        @Override
        public void run() {
                        
            // If close ran before this thread started, nothing is connected.
            if( closing.get() ) {
                return;
            }
            
            try {
                log.info("Creating game client for:" + host + " " + port);
                client.connect(host, port);
                
                // Observe the connection state
                client.getClient().addClientStateListener(connectionObserver);
                client.getClient().addErrorListener(connectionObserver);
                
                if( closing.get() ) {
                    // Don't try to run if we are already closing...
                    return;
                }
 
                log.info("Starting client...");                
                client.start();
                log.info("Client started.");
            } catch( IOException e ) {
                // A connection failure caused by closing is silently dropped instead of being
                // reported as an error.
                if( closing.get() ) {
                    return;
                }
                log.error("Error connecting", e);
                // The error is reported on the application thread, the same as the observer's
                // errors.
                getApplication().enqueue(new Callable<Object>(){
                        public Object call() {
                            onError(e);
                            return null;
                        }
                    });
            }
        }
    }
}
