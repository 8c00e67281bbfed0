package zenratia.net;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

/**
 *  The game data the server shares with each connection.
 */
public interface DataSession {

    /**
     * Not asynchronous: each call waits for the server's copy, which can be fetched after
     * DataSessionListener.dataAvailable().
     */
    public FabricTypeData getFabricTypeData();

    public SwatchShapeData getSwatchShapeData();
}
