/*
 * Throttles table creation and data inserts per route with one semaphore for each action and route
 * key; acquire blocks until a permit is free and returns a Ticket, whose close gives the permit
 * back.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Bounds the tickets of one action and route key that are out at once.
 */
public class Limiter {

    public enum Action {
        CREATE_TABLE, INSERT_DATA
    }

    /**
     * Entries are never removed, so every distinct route key keeps its semaphore for the life of
     * the JVM.
     */
    private static final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    public static Ticket acquire(Action action, String routeKey) {
        long start = System.currentTimeMillis();
        // For example, INSERT_DATA on route r1 uses the key "INSERT_DATA#r1".
        Semaphore semaphore = semaphores.computeIfAbsent(action + "#" + routeKey,
                key -> new Semaphore(PKTempTableConfig.getLimiterPermits()));
        // Waits without reacting to interrupts, and the wait time becomes the ticket's cost.
        semaphore.acquireUninterruptibly();
        return new Ticket(semaphore, System.currentTimeMillis() - start);
    }

    public static class Ticket implements AutoCloseable {

        private final Semaphore semaphore;
        private final long cost;

        private Ticket(Semaphore semaphore, long cost) {
            this.semaphore = semaphore;
            this.cost = cost;
        }

        /**
         * The time waited, in ms.
         */
        public long getCost() {
            return cost;
        }

        @Override
        public void close() {
            // Close each ticket only once, because a second close releases an extra permit and so
            // raises the limit.
            semaphore.release();
        }
    }
}
