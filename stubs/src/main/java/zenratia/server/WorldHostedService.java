/* Stand-in for the game server's world service (not the real server): shares the world's cells. */
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.mworld.World;

/**
 *  Shares the server's World with each connection; WorldClientService reads it.
 */
public class WorldHostedService extends AbstractHostedService {

    private final World world;
    private RmiHostedService rmi;

    public WorldHostedService( World world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        rmi.getRmiRegistry(conn).share(world, World.class);
    }
}
