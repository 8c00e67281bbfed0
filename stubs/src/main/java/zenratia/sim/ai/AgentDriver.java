/* Stand-in for the game server's zenratia.sim.ai.AgentDriver (not the real server): the control driver of an agent's body. */
package zenratia.sim.ai;

import com.simsilica.mathd.Vec3d;

/**
 *  Drives an agent's rigid body.  This stand-in runs no agents; it only holds
 *  the probe that the agent feels its way with: an offset from the body and a
 *  radius.
 */
public class AgentDriver {

    private final Vec3d probeOffset;
    private final double probeRadius;

    public AgentDriver( Vec3d probeOffset, double probeRadius ) {
        this.probeOffset = probeOffset;
        this.probeRadius = probeRadius;
    }

    public Vec3d getProbeOffset() {
        return probeOffset;
    }

    public double getProbeRadius() {
        return probeRadius;
    }
}
