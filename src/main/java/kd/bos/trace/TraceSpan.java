/*
 * A timed span that collects string tags. On close it logs type, name, tags and the elapsed
 * milliseconds at debug level.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs its tags and the time since its start at debug when it closes.
 */
public class TraceSpan implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start;
    /**
     * Keeps tags in the order they were first added; adding a key again replaces its value but
     * keeps its place.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();

    protected TraceSpan(String type, String name, long start) {
        this.type = type;
        this.name = name;
        this.start = start;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        // Cost is wall-clock time from the constructor's start to each close, so closing twice
        // logs twice, the second time with a larger cost.
        logger.debug("{}:{} {} cost={}ms", type, name, tags, System.currentTimeMillis() - start);
    }
}
