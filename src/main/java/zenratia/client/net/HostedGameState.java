/*
 * Runs a hosted game. The constructor builds a GameServer for the given world and port, initialize
 * starts it and sets the hosting status to Online, and a connection listener keeps a string count
 * of connected clients up to date. The status and the count are exposed as versioned objects for
 * other code to watch. close stops the server, marks it Offline and closes the world, and only the
 * first call does anything.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;

import zenratia.client.ZenratiaConfig;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostedGameState extends BaseAppState {


    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    private WorldManager worldManager;
    private GameServer gameServer;
    private int port;
    private boolean singlePlayer;
    private Supplier<String> tokenSupplier;
    private GameSystemManager systems;

    private EntityData ed;

    /**
     * Stays empty until initialize sets Online; close sets Offline.
     */
    private VersionedHolder<String> hostingState = new VersionedHolder<>("");
    private VersionedHolder<String> connectionCount = new VersionedHolder<>("");
    private ConnectionListener connectionListener = new ConnectionObserver();
    
    /**
     * Any IOException from building the server is rethrown unchecked, so construction either
     * yields a built server or fails.
     */
    public HostedGameState( WorldManager worldManager, int port, String description, 
                            boolean singlePlayer, Supplier<String> tokenSupplier ) {
        try {
            this.worldManager = worldManager;
            this.singlePlayer = singlePlayer;
            this.port = port;
            this.tokenSupplier = tokenSupplier;
            
            InetAddress address = null;                

            // Need to globally bind that this is single or not
            worldManager.getModManager().setGlobalBinding("singlePlayer", singlePlayer);

            // The address passed here is always null; the server is built but is not started until
            // initialize.
            this.gameServer = new GameServer(worldManager, tokenSupplier, address, port, description,
                                             ZenratiaConfig.getInstance().getStartupSettings());
            this.systems = gameServer.getSystems();
            this.ed = worldManager.getEntityData();
            
            // The listener is registered before the server starts, so the first connection is
            // counted too.
            gameServer.getServer().addConnectionListener(connectionListener);
        } catch( IOException e ) {
            throw new RuntimeException("Error creating server", e);
        }
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public VersionedObject<String> getHostingState() {
        return hostingState;
    }

    public VersionedObject<String> getConnectionCount() {
        return connectionCount;
    }
    
    public void startGame() {
        log.info("startGame()");        
    }

    public void close() {
        close("Shutting down.");
    } 
   
    /**
     * gameServer is set to null after closing, so repeated calls, such as cleanup after an
     * explicit close, return early instead of closing the world twice.
     */
    public void close( String message ) {
        if( gameServer == null ) {
            return;
        }
        gameServer.close(message);
        hostingState.setObject("Offline");
        gameServer = null;
        worldManager.close();
    }


    @Override
    protected void initialize(Application app) {
       
        // getState returns the first attached HostedGameState, so a second instance fails here
        // before it starts its server.
        if( getState(HostedGameState.class) != this ) {
            throw new RuntimeException("More than one HostState is not allowed.");
        }

        gameServer.start();
        hostingState.setObject("Online");
        resetConnectionCount();   
    }

    @Override
    protected void cleanup(Application app) {
        close();
    }
    
    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    protected void resetConnectionCount() {
        // Publishes the server's current number of connections as text; for example, two clients
        // give "2".
        connectionCount.setObject(String.valueOf(gameServer.getServer().getConnections().size()));
    }

    private class ConnectionObserver implements ConnectionListener {
        @Override
        public void connectionAdded( Server server, HostedConnection conn ) {
            resetConnectionCount();
        }
        
        @Override
        public void connectionRemoved( Server server, HostedConnection conn ) {
            resetConnectionCount();
        }
    }
}
