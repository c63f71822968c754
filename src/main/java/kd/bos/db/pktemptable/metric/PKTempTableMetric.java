/*
 * Each call starts a new span that times one table action; its cost is logged only once the caller
 * closes it.
 */
package kd.bos.db.pktemptable.metric;

public class PKTempTableMetric {

    public PKTempTableCostMetric createTable() {
        return new PKTempTableCostMetric("createTable");
    }

    public PKTempTableCostMetric truncateTable() {
        return new PKTempTableCostMetric("truncateTable");
    }
}
