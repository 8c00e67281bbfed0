/* Stand-in for com.simsilica.thread.JobState (not the real library): an app state owning a worker pool. */
package com.simsilica.thread;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  A named worker pool as an app state: jobs run on its worker threads and
 *  their runOnUpdate() runs on the render thread in update(), a little each frame.
 *  The queued and active job counts can be watched through versioned references.
 */
public class JobState extends BaseAppState {

    private static final double FRAME_BUDGET = 1.0;

    private final String name;
    private final int poolSize;
    private final int threadPriority;
    private WorkerPool workers;
    private final VersionedHolder<Integer> queuedCount = new VersionedHolder<>(0);
    private final VersionedHolder<Integer> activeCount = new VersionedHolder<>(0);

    public JobState( String name, int poolSize, int threadPriority ) {
        super(name);
        this.name = name;
        this.poolSize = poolSize;
        this.threadPriority = threadPriority;
        // Made here so jobs can be queued before the state is initialized
        this.workers = new WorkerPool(name, poolSize, threadPriority);
    }

    public void execute( Job job ) {
        workers.execute(job);
    }

    public void execute( Job job, int priority ) {
        workers.execute(job, priority);
    }

    public VersionedReference<Integer> createQueuedCountReference() {
        return queuedCount.createReference();
    }

    public VersionedReference<Integer> createActiveCountReference() {
        return activeCount.createReference();
    }

    @Override
    protected void initialize( Application app ) {
        if( workers == null ) {
            workers = new WorkerPool(name, poolSize, threadPriority);
        }
    }

    @Override
    protected void cleanup( Application app ) {
        workers.shutdownNow(false);
        workers = null;
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        workers.update(FRAME_BUDGET);
        int queued = workers.getQueuedJobCount();
        if( queuedCount.getObject() != queued ) {
            queuedCount.setObject(queued);
        }
        int active = workers.getActiveJobCount();
        if( activeCount.getObject() != active ) {
            activeCount.setObject(active);
        }
    }
}
