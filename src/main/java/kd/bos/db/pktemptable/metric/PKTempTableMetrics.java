/*
 * One shared, stateless PKTempTableMetric serves the whole JVM.
 */
package kd.bos.db.pktemptable.metric;

public class PKTempTableMetrics {

    private static final PKTempTableMetric defaultMetric = new PKTempTableMetric();

    public static PKTempTableMetric getDefault() {
        return defaultMetric;
    }
}
