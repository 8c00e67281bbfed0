/*
 * Shares a Dispatcher so that the server's dataAvailable call reaches every registered listener,
 * and fetches fabric types and swatch shapes from the server's DataSession when asked. A listener
 * told by dataAvailable can then call getFabricTypeData and getSwatchShapeData, each a remote call
 * that waits for the server's reply.
 */
package zenratia.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

/**
 *  Fetches the server's game data once the server says it is available.
 */
public class DataSessionClientService extends AbstractClientService {

    private RmiClientService rmi;
    private final List<DataSessionListener> listeners = new CopyOnWriteArrayList<>();

    public DataSessionClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        rmi.share(new Dispatcher(), DataSessionListener.class);
    }

    public void addDataSessionListener( DataSessionListener l ) {
        listeners.add(l);
    }

    protected DataSession getDelegate() {
        // Null until the server has shared its DataSession, in which case both getters throw
        // IllegalStateException.
        DataSession result = rmi.getRemoteObject(DataSession.class);
        if( result == null ) {
            throw new IllegalStateException("No data session from the server yet");
        }
        return result;
    }

    public FabricTypeData getFabricTypeData() {
        return getDelegate().getFabricTypeData();
    }

    public SwatchShapeData getSwatchShapeData() {
        return getDelegate().getSwatchShapeData();
    }

    private class Dispatcher implements DataSessionListener {
        @Override
        public void dataAvailable() {
            for( DataSessionListener l : listeners ) {
                l.dataAvailable();
            }
        }
    }
}
