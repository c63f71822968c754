/*
 * Works like the drop service but on its own daemon thread named pktemptable-reuse, so reuse work
 * never waits behind drops; its tasks run one at a time in the order offered.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reuseImmediate of closed tables on a background thread.
 */
public class PKTempTableAsyncReuseService {

    private static final PKTempTableAsyncReuseService instance = new PKTempTableAsyncReuseService();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            task -> PKTempTableAsyncDropService.newDaemon(task, "pktemptable-reuse"));

    public static PKTempTableAsyncReuseService getInstance() {
        return instance;
    }

    public void offer(InnerPKTempTable table) {
        executor.execute(table::reuseImmediate);
    }
}
