/*
 * Starts a log record timed from the given date; the caller closes it to log tags and cost.
 */
package kd.bos.observe;

import java.util.Date;
import java.util.Map;

public class ObserveLogApi {

    public static ObserveLogRecord startRecord(String service, String group, String key, Date start, Map<String, String> labels) {
        return new ObserveLogRecord(service, group, key, start.getTime(), labels);
    }
}
