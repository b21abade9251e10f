// Stand-in for the maker's library upm.commons.threading.executor: a pool that keeps per-rank order.
package upm.commons.threading.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of single-thread workers, each with its own FIFO queue. A task goes to the worker
 * floorMod(rank, threads), so tasks of one rank run one at a time in submission order, while
 * different ranks may run in parallel. The worker threads are daemons.
 */
public class RankedFixedSizeThreadPoolExecutor {
    private final ExecutorService[] workers;

    public RankedFixedSizeThreadPoolExecutor(int threads) {
        workers = new ExecutorService[threads];
        for (int i = 0; i < threads; i++) {
            String name = "ranked-executor-" + i;
            workers[i] = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public void execute(int rank, Runnable task) {
        workers[Math.floorMod(rank, workers.length)].execute(task);
    }

    /**
     * Stops accepting tasks; queued tasks still run. Does not wait for them.
     */
    public void shutdown() {
        for (ExecutorService worker : workers) {
            worker.shutdown();
        }
    }
}
