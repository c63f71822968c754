/*
 * A trace span named pktemptable plus an action, started when it is built; only this package can
 * create one.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.trace.TraceSpan;

/**
 * Logs its cost at debug when it closes.
 */
public class PKTempTableCostMetric extends TraceSpan {

    PKTempTableCostMetric(String name) {
        super("pktemptable", name, System.currentTimeMillis());
    }
}
