/*
 * Keeps a per-thread set of route keys that are being written; create adds a key and close removes
 * it, so use it in try-with-resources on the same thread.
 */
package kd.bos.db.archive;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks a route as being written on this thread until it closes.
 */
public class WriteArchiveContext implements AutoCloseable {

    /**
     * It is a set, not a count: opening the same route twice and then closing once clears its
     * mark.
     */
    private static final ThreadLocal<Set<String>> writingRoutes = ThreadLocal.withInitial(HashSet::new);

    private final String routeKey;

    private WriteArchiveContext(String routeKey) {
        this.routeKey = routeKey;
    }

    public static WriteArchiveContext create(String routeKey) {
        writingRoutes.get().add(routeKey);
        return new WriteArchiveContext(routeKey);
    }

    @Override
    public void close() {
        writingRoutes.get().remove(routeKey);
    }
}
