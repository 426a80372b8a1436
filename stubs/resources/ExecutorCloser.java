// Stand-in for the ExecutorService.close() backport (JDK 19 semantics) that
// resources/ResourceReleaser.java calls; the original helper is not in the first commit.
package resources;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorCloser {
    private ExecutorCloser() {}

    /**
     * Shuts the executor down and waits until its tasks have finished. An interrupt while waiting
     * cancels the remaining tasks once, keeps waiting, and restores the interrupt flag at the end.
     * The common ForkJoinPool can't be shut down and is left alone.
     */
    public static void close(ExecutorService executor) {
        if (executor == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executor.isTerminated();
        if (terminated) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
