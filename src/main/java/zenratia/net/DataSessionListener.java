package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  Told when the server's game data (fabric types, swatch shapes) can be fetched.
 */
public interface DataSessionListener {

    /**
     * After this call, the DataSession getters can be used.
     */
    @Asynchronous
    public void dataAvailable();
}
