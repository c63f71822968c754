/*
 * A TraceSpan whose type is the service and whose name is the key. It is tagged with group first
 * and then with each label in the map's iteration order.
 */
package kd.bos.observe;

import java.util.Map;

import kd.bos.trace.TraceSpan;

/**
 * Logs the record, its labels and its cost when it closes.
 */
public class ObserveLogRecord extends TraceSpan {

    ObserveLogRecord(String service, String group, String key, long start, Map<String, String> labels) {
        super(service, key, start);
        addTag("group", group);
        // A label named group overwrites the group tag's value.
        labels.forEach(this::addTag);
    }
}
