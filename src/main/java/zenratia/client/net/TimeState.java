/*
 * Samples the time from a TimeSource once per frame in update(), so every reader in that frame
 * gets the same value from getTime(). setTimeSource() enables the state only when a source is
 * given. The no-argument constructor starts disabled, so update() never runs before a source
 * exists. getTime() returns 0 until the first enabled update.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(TimeState.class);

    private TimeSource timeSource;
    /**
     * Latest sampled time; it stays unchanged while the state is disabled.
     */
    private long frameTime;

    public TimeState( ) {
        setEnabled(false);
    }

    public TimeState( TimeSource timeSource ) {
        this.timeSource = timeSource;
    }
    
    public long getTime() {
        return frameTime;
    }

    /**
     * A null source disables the state, which stops the per-frame sampling.
     */
    public void setTimeSource( TimeSource timeSource ) {
        if( log.isTraceEnabled() ) {
            log.trace("setTimeSource(" + timeSource + ")");
        }
        this.timeSource = timeSource;
        setEnabled(timeSource != null);
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        frameTime = timeSource.getTime();
    }

}
