/*
 * Fixed pool of threadCount threads over an unbounded queue: extra tasks wait instead of being
 * rejected, and the 5-second keep-alive never retires these core threads.
 */
package app.capture;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private final ThreadPoolExecutor executor;

    public TaskExecutor(int threadCount) {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(threadCount, threadCount, 5, TimeUnit.SECONDS, queue);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
