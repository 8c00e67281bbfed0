/* Stand-in for the game server's data session service (not the real server): the fabric and swatch data. */
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

/**
 *  Shares the game data with each connection and tells it the data is there.
 */
public class DataHostedService extends AbstractHostedService implements DataSession {

    private final GameServer gameServer;
    private final FabricTypeData fabrics = FabricTypeData.load();
    private final SwatchShapeData shapes = SwatchShapeData.load();
    private RmiHostedService rmi;

    /**
     *  Also fills this process's fabric and swatch indexes, which a client in
     *  the same process (single player, host as player) uses as they are.
     */
    public DataHostedService( GameServer gameServer ) {
        this.gameServer = gameServer;
        FabricTypeIndex.reset();
        FabricTypeIndex.initialize(fabrics);
        SwatchShapeIndex.reset();
        SwatchShapeIndex.initialize(shapes);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        rmi.getRmiRegistry(conn).share(this, DataSession.class);
        gameServer.whenShared(conn, DataSessionListener.class, l -> l.dataAvailable());
    }

    @Override
    public FabricTypeData getFabricTypeData() {
        return fabrics;
    }

    @Override
    public SwatchShapeData getSwatchShapeData() {
        return shapes;
    }
}
