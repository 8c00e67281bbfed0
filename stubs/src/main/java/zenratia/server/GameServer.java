/* Stand-in for the game's server zenratia.server.GameServer (not the real server): a jME Server with the hosted services the client's services talk to; it runs no game rules. */
package zenratia.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.base.DefaultServer;
import com.jme3.network.kernel.tcp.SelectorKernel;
import com.jme3.network.kernel.udp.UdpKernel;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.DefaultEntityData;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mworld.LeafId;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;

import zenratia.net.NetClasses;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.ShellCommand;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldManager;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts a world: account, entity data, world cells, game data, game session
 *  and chat services on a jME Server, the world's game systems (stepped on a
 *  thread of their own) and an admin shell.  Actions it does not know are
 *  logged.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    private final WorldManager world;
    private final Server server;
    private final GameSystemManager systems = new GameSystemManager();
    private final CommandShell adminShell = new CommandShell();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GameServer");
            t.setDaemon(true);
            return t;
        });

    /**
     *  Makes the server on the port of the address (all addresses if null;
     *  loopback only for single player, which has a token).  The settings are
     *  not used by this stand-in.
     */
    public GameServer( WorldManager world, Supplier<String> tokenSupplier, InetAddress address, int port,
                       String description, Properties settings ) throws IOException {
        log.info("GameServer(" + world + ", " + port + ", " + description + ")");
        this.world = world;
        NetClasses.register();
        // A server started before in this process left the registry locked, and
        // the new server's services register their messages again.
        Serializer.setReadOnly(false);
        if( address == null && tokenSupplier != null ) {
            address = InetAddress.getLoopbackAddress();
        }
        // jME binds the port only when the server starts: a taken port fails here instead.
        new java.net.ServerSocket(port, 1, address).close();
        if( address == null ) {
            server = Network.createServer(port);
        } else {
            server = new DefaultServer(Network.DEFAULT_GAME_NAME, Network.DEFAULT_VERSION,
                                       new SelectorKernel(address, port), new UdpKernel(address, port));
        }

        DefaultEntityData ed = (DefaultEntityData)world.getEntityData();
        systems.register(EntityData.class, ed);
        systems.register(PhysicsSpace.class, new PhysicsSpace<EntityId, MBlockShape>(LeafId.GRID));
        WorldTime worldTime = systems.register(WorldTime.class, new WorldTime());
        WorldAge age = ed.getComponent(getWorldEntity(), WorldAge.class);
        if( age != null ) {
            // Clients add the machine's nano clock to the world entity's WorldAge, so while the
            // server runs it holds the age as a base offset from that clock (restored in close).
            worldTime.setBaseOffset(age.getAge() - System.nanoTime());
            ed.setComponent(getWorldEntity(), new WorldAge(worldTime.getBaseOffset()));
        }

        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         new AccountHostedService(this, tokenSupplier),
                                         new EntityDataHostedService(ed),
                                         new WorldHostedService(new FractalWorld(WorldFractalFactory.create(world.getInfo()))),
                                         new DataHostedService(this),
                                         new GameSessionHostedService(this),
                                         new ChatHostedService());

        adminShell.addCommand("help", new Help());
        adminShell.addCommand("echo", new Echo());
        adminShell.addCommand("who", new ShellCommand() {
                @Override
                public String[] getHelp() {
                    return new String[] { "- Lists the connections." };
                }

                @Override
                public void execute( CommandShell shell, String args ) {
                    for( HostedConnection conn : server.getConnections() ) {
                        shell.echo(conn.getId() + ":" + conn.getAddress() + ":"
                                   + conn.getAttribute(AccountHostedService.ATTRIBUTE_USER));
                    }
                }
            });
    }

    public WorldManager getWorld() {
        return world;
    }

    public EntityData getEntityData() {
        return world.getEntityData();
    }

    public EntityId getWorldEntity() {
        return world.getEntityData().findEntity(null, WorldSeed.class);
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public Server getServer() {
        return server;
    }

    public CommandShell getAdminShell() {
        return adminShell;
    }

    public void start() {
        log.info("start()");
        server.start();
        systems.start();
        executor.scheduleAtFixedRate(() -> {
                try {
                    systems.update();
                } catch( RuntimeException e ) {
                    log.error("Error updating game systems", e);
                }
            }, 0, 16, TimeUnit.MILLISECONDS);
    }

    /**
     *  Disconnects the clients with the message and stops the server.
     */
    public void close( String message ) {
        log.info("close(" + message + ")");
        executor.shutdownNow();
        // Before the connections close, so the change goes out to open connections only
        WorldTime worldTime = systems.get(WorldTime.class);
        if( world.getEntityData().getComponent(getWorldEntity(), WorldAge.class) != null ) {
            world.getEntityData().setComponent(getWorldEntity(),
                                               new WorldAge(worldTime.getBaseOffset() + System.nanoTime()));
        }
        if( server.isRunning() ) {
            for( HostedConnection conn : server.getConnections() ) {
                conn.close(message);
            }
            // The kernel's selector thread sends the closes, so it runs until they are out
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            while( server.hasConnections() && System.nanoTime() < end ) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
            }
            server.close();
        }
        systems.terminate();
    }

    /**
     *  Runs the action, on a server thread, once the client of the connection
     *  has shared an object of the type (clients share theirs as they start).
     */
    public <T> void whenShared( HostedConnection conn, Class<T> type, Consumer<T> action ) {
        whenShared(conn, type, action, 1000);
    }

    private <T> void whenShared( HostedConnection conn, Class<T> type, Consumer<T> action, int tries ) {
        RmiRegistry rmi = conn.getAttribute(RmiHostedService.ATTRIBUTE_NAME);
        T remote = rmi == null ? null : rmi.getRemoteObject(type);
        if( remote != null ) {
            action.accept(remote);
        } else if( tries > 0 && server.getConnection(conn.getId()) != null ) {
            executor.schedule(() -> whenShared(conn, type, action, tries - 1), 10, TimeUnit.MILLISECONDS);
        } else {
            log.warn("Client did not share:" + type + " connection:" + conn);
        }
    }
}
