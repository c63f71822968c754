/*
 * Runs on the drop service's thread, so it first installs its own request context, which
 * PKTempTableOperator reads from the thread, and puts the thread's previous context back when
 * done.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops a table and, by the flag, its metadata row, under the request context given.
 */
public class PKTempTableDropRequest implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableDropRequest.class);

    private final RequestContextInfo rc;
    private final DBRoute route;
    private final String name;
    private final PKTempTableOperator operator;
    private final boolean dropMeta;

    public PKTempTableDropRequest(RequestContextInfo rc, DBRoute route, String name, PKTempTableOperator operator, boolean dropMeta) {
        this.rc = rc;
        this.route = route;
        this.name = name;
        this.operator = operator;
        this.dropMeta = dropMeta;
    }

    @Override
    public void run() {
        try (AutoCloseable ac = rc.setupThreadRequestContext()) {
            // The table is dropped before its metadata row is removed, so if the drop fails the
            // row is kept.
            operator.drop(route, name);
            if (dropMeta) {
                PKTempTableMetaUtils.delete(route, name);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the executor's thread goes on to the next
            // request.
            log.warn("PKTempTable:{} drop fail,msg:{}", name, e.getMessage(), e);
        }
    }
}
