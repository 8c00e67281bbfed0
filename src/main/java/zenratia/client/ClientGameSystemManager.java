package zenratia.client;

import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Slightly different GameSystemManager in that
 *  the step time is taken from the supplied TimeSource.
 */
public class ClientGameSystemManager extends GameSystemManager {

    static Logger log = LoggerFactory.getLogger(ClientGameSystemManager.class);

    private TimeSource time;

    public ClientGameSystemManager( TimeSource time ) {
        this.time = time;
    }

    /**
     * Each step's time is read from the supplied TimeSource, so game systems run on that source's
     * clock.
     */
    protected void updateTime() {
        SimTime simTime = getStepTime();
        simTime.update( time.getTime() );
    }
}
