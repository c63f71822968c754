/*
 * Queues drop requests onto one daemon thread, so drops run one at a time in the order offered and
 * don't keep the JVM alive; pending drops are lost when the JVM exits.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs drop requests on a background thread.
 */
public class PKTempTableAsyncDropService {

    private static final PKTempTableAsyncDropService instance = new PKTempTableAsyncDropService();

    /**
     * The single-thread executor has an unbounded queue, so offer never blocks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> newDaemon(task, "pktemptable-drop"));

    public static PKTempTableAsyncDropService getInstance() {
        return instance;
    }

    static Thread newDaemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    public void offer(PKTempTableDropRequest request) {
        executor.execute(request);
    }
}
