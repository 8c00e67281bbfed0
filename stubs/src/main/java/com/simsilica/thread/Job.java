/* Stand-in for com.simsilica.thread.Job (not the real library): work split between a worker and the update thread. */
package com.simsilica.thread;

/**
 *  A piece of background work: runOnWorker() runs on a worker thread, then
 *  runOnUpdate() runs on the thread that updates the pool and returns the
 *  rough cost of what it did.
 */
public interface Job {

    public void runOnWorker();

    public double runOnUpdate();
}
