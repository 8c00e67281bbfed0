/*
 * Builds the client's fabric type and swatch shape indexes from data fetched through the data
 * session. onInitialize must run first: it looks up the session service and registers a listener.
 * When data becomes available, that listener queues setupFabric on the application thread.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSessionListener;
import zenratia.net.client.DataSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sets up the fabric indexes when data from the server
 *  becomes available.
 *
 */
public class FabricIndexSetup extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(FabricIndexSetup.class);

    private Application app;

    private DataSessionClientService session;

    public FabricIndexSetup( Application app ) {
        this.app = app;
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
        log.info("onInitialize()");

        // The session service must already be registered with the client service manager, because
        // setupFabric later reads both data sets from it.
        this.session = serviceManager.getService(DataSessionClientService.class);
        log.info("session:" + session);

        // Set up the fabric indexes on the render thread once
        // the data is available
        session.addDataSessionListener(new DataSessionListener() {
                public void dataAvailable() {
                    // enqueue runs the rebuild on the application's update thread instead of the
                    // thread that reports dataAvailable.
                    app.enqueue(() -> {
                        setupFabric();
                    });
                }
            });
    }

    @Override
    public void start() {
        log.info("start()");
    }

    protected void setupFabric() {
        log.info("setupFabric()");

        try {
            log.info("getting fabrics...");
            FabricTypeData fabrics = session.getFabricTypeData();
            log.info("fabrics:" + fabrics);
            // Each index is reset and then initialized from the data just fetched, and fabrics are
            // handled before shapes.
            FabricTypeIndex.reset();
            FabricTypeIndex.initialize(fabrics);

            log.info("getting shapes...");
            SwatchShapeData shapes = session.getSwatchShapeData();
            log.info("shapes:" + shapes);
            SwatchShapeIndex.reset();
            SwatchShapeIndex.initialize(shapes);
        } finally {
            log.info("Block finished.");
        }
    }

    /**
     * Resets both indexes but leaves the session and its listener in place.
     */
    protected void cleanupFabric() {
        log.info("cleanupFabric()");

        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();
    }

}
