/* Stand-in for com.simsilica.thread.WorkerPool (not the real library): a pool of threads running jobs. */
package com.simsilica.thread;

import java.util.Set;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs the worker half of jobs on its own daemon threads, higher priority
 *  values first.  The finished jobs wait until update() runs their update half.
 *  A job already waiting in the queue is not queued twice.
 */
public class WorkerPool {

    static Logger log = LoggerFactory.getLogger(WorkerPool.class);

    private static final AtomicInteger poolCount = new AtomicInteger();

    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>();
    private final Set<Job> queued = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<Job> done = new ConcurrentLinkedQueue<>();
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor threads;

    public WorkerPool( int poolSize ) {
        this("WorkerPool-" + poolCount.incrementAndGet(), poolSize, Thread.NORM_PRIORITY);
    }

    public WorkerPool( String name, int poolSize, int threadPriority ) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(threadPriority);
            return t;
        };
        this.threads = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                                              new LinkedBlockingQueue<>(), factory);
    }

    public void execute( Job job ) {
        execute(job, 0);
    }

    public void execute( Job job, int priority ) {
        if( !queued.add(job) ) {
            return;
        }
        queue.add(new Entry(job, priority, sequence.getAndIncrement()));
        // One runner per job; each runner takes the most urgent job waiting.
        threads.execute(this::runNext);
    }

    private void runNext() {
        Entry e = queue.poll();
        if( e == null ) {
            return;
        }
        queued.remove(e.job);
        active.incrementAndGet();
        try {
            e.job.runOnWorker();
            done.add(e.job);
        } catch( Throwable t ) {
            log.error("Error running job:" + e.job, t);
        } finally {
            active.decrementAndGet();
        }
    }

    public int getQueuedJobCount() {
        return queue.size();
    }

    public int getActiveJobCount() {
        return active.get();
    }

    /**
     *  Runs the update half of finished jobs until their summed cost reaches
     *  maxTime.  At least one finished job is run if there is one.
     */
    public int update( double maxTime ) {
        double total = 0;
        int count = 0;
        Job job;
        while( total < maxTime && (job = done.poll()) != null ) {
            total += job.runOnUpdate();
            count++;
        }
        return count;
    }

    public void shutdownNow( boolean wait ) {
        queue.clear();
        queued.clear();
        threads.shutdownNow();
        if( wait ) {
            try {
                threads.awaitTermination(10, TimeUnit.SECONDS);
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class Entry implements Comparable<Entry> {
        final Job job;
        final int priority;
        final long seq;

        Entry( Job job, int priority, long seq ) {
            this.job = job;
            this.priority = priority;
            this.seq = seq;
        }

        @Override
        public int compareTo( Entry o ) {
            int c = Integer.compare(o.priority, priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }
}
