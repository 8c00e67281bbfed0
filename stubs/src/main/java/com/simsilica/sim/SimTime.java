/* Stand-in for com.simsilica.sim.SimTime (not the real library): the time of a simulation step. */
package com.simsilica.sim;

/**
 *  The time of the current step in nanoseconds, with the step length (tpf) in
 *  seconds and a frame count.
 */
public class SimTime {

    private long frame;
    private long time;
    private long lastTime;
    private double tpf;

    public void update( long timeNanos ) {
        frame++;
        lastTime = frame == 1 ? timeNanos : time;
        time = timeNanos;
        tpf = (time - lastTime) / 1000000000.0;
    }

    public long getFrame() {
        return frame;
    }

    public long getTime() {
        return time;
    }

    public double getTpf() {
        return tpf;
    }

    public double getTimeInSeconds() {
        return time / 1000000000.0;
    }

    @Override
    public String toString() {
        return "SimTime[frame=" + frame + ", time=" + time + ", tpf=" + tpf + "]";
    }
}
