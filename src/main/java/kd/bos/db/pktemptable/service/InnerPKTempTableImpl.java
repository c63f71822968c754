/*
 * Implements a temporary table of primary keys bound to one database route and request context.
 * create records metadata, then has the operator build the table, all inside a cost metric, a
 * limiter ticket, a write-archive context and an observe log record. Callers insert keys tagged
 * with a version, delete by version and close. The first close after creation or after onUsing
 * either hands the table to the async reuse service or queues an async drop. reuseImmediate
 * truncates and re-registers the table with the core service, dropping it when that is refused or
 * fails.
 */
package kd.bos.db.pktemptable.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableNameUtils;
import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerPKTempTableImpl implements InnerPKTempTable {

    private static final Logger log = LoggerFactory.getLogger(InnerPKTempTableImpl.class);

    /**
     * Set once in the constructor; it is written to the metadata row and fixes the deadline that
     * valid checks against.
     */
    private final LocalDateTime createTime;
    private final String name;
    private final PKTempTableType type;
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final PKTempTableOperator operator;

    private final PKTempTableAsyncDropService dropService = PKTempTableAsyncDropService.getInstance();
    private final PKTempTableAsyncReuseService reuseService = PKTempTableAsyncReuseService.getInstance();

    private final PKTempTableCoreService coreService;

    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();

    /**
     * Lets only the first close after creation or after onUsing offer or drop the table, so
     * repeated closes do nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Defaults to true; setReuse(false) makes the next close drop the table even when reuse is
     * enabled globally.
     */
    private boolean reuse = true;

    private InnerPKTempTableImpl(PKTempTableCoreService service, String name, PKTempTableType type, RequestContextInfo rc,
                                 DBRoute route, PKTempTableOperator operator) {
        this.createTime = LocalDateTime.now();
        this.name = name;
        this.type = type;
        this.rc = rc;
        this.route = route;
        this.operator = operator;
        this.coreService = service;
    }

    /**
     * routeKey is always set; formId, opKey and opMethod are added only when an operation context
     * exists and the value is non-null.
     */
    private static Map<String, String> buildObserveLabels(String routeKey) {
        OperationContext opContext = OperationContext.get();
        Map<String, String> labels = new HashMap<>(6);
        labels.put("routeKey", routeKey);
        if (opContext != null) {
            if (opContext.getFormId() != null) {
                labels.put("formId", opContext.getFormId());
            }
            if (opContext.getOpKey() != null) {
                labels.put("opKey", opContext.getOpKey());
            }
            if (opContext.getOpMethod() != null) {
                labels.put("opMethod", opContext.getOpMethod());
            }
        }
        return labels;
    }

    private static ObserveLogRecord buildObserveLogRecord(String key, String routeKey) {
        OperationContext opContext = OperationContext.get();
        // Without an operation context the record is filed under service "bos" with a null group.
        String service = Optional.ofNullable(opContext)
                .map(OperationContext::getAppId)
                .orElse("bos");
        String group = Optional.ofNullable(opContext)
                .map(OperationContext::getFormName)
                .orElse(null);
        return ObserveLogApi.startRecord(service, group, key, new Date(), buildObserveLabels(routeKey));
    }

    /**
     * The four resources close in reverse order once the table is returned or an exception
     * escapes. The metadata row is written before the physical table exists, using the same
     * createTime that valid later reads.
     */
    public static InnerPKTempTableImpl create(PKTempTableCoreService service, PKTempTableType type) {
        try (
            PKTempTableCostMetric ignored = PKTempTableMetrics.getDefault().createTable();
            Limiter.Ticket ignored2 = Limiter.acquire(Limiter.Action.CREATE_TABLE, service.getRoute().getRouteKey());
            WriteArchiveContext ignored3 = WriteArchiveContext.create(service.getRoute().getRouteKey());
            ObserveLogRecord ignored4 = buildObserveLogRecord("bos_corelib_temptable_create", service.getRoute().getRouteKey())) {
            String name = PKTempTableNameUtils.randomName(type);
            DBRoute route = service.getRoute();
            PKTempTableOperator operator = service.getOperator();
            InnerPKTempTableImpl tbl = new InnerPKTempTableImpl(service, name, type, RequestContextInfo.get(), route, operator);
            PKTempTableMetaUtils.insert(route, name, tbl.createTime);
            operator.create(service.getRoute(), tbl);
            return tbl;
        }
    }

    @Override
    public boolean valid() {
        // the table must stay usable for the whole use timeout before it is due to be cleared
        int cleanTimeout = PKTempTableConfig.getTableClearTimeoutMinute();
        // Example with use timeout 30 and clear timeout 60 for a table created at 10:00: the limit
        // is 10:59. At 10:29, now plus 30 is 10:59, which is not after the limit, so the table
        // passes. At 10:30 it is 11:00 and the table fails.
        if (LocalDateTime.now().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute())
                .isAfter(createTime.plusMinutes(cleanTimeout - 1))) {
            return false;
        }
        // Only this setting costs a database check; otherwise a table that passes the age test is
        // reported valid.
        if (PKTempTableConfig.isAlwaysValid()) {
            return operator.validTable(route, name);
        }
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PKTempTableType getType() {
        return type;
    }

    @Override
    public RequestContextInfo getContext() {
        return rc;
    }

    @Override
    public DBRoute getRoute() {
        return route;
    }

    @Override
    public void close() {
        // Runs before the closed check, so every call logs a stack, including repeated closes.
        if (PKTempTableConfig.isLogReleaseStack()) {
            log.info("temptable release log: " + name, new RuntimeException(name + " release stack"));
        }
        if (closed.compareAndSet(false, true)) {
            // Both the global setting and this instance's flag must allow reuse; otherwise the
            // table is dropped.
            if (PKTempTableConfig.isReuse() && reuse) {
                reuseService.offer(this);
            } else {
                asyncDrop();
            }
        }
    }

    @Override
    public void onUsing() {
        // Clearing the flag lets the next close offer or drop the table again.
        closed.set(false);
    }

    @Override
    public void asyncDrop() {
        dropService.offer(new PKTempTableDropRequest(rc, route, name, operator, true));
    }

    @Override
    public void reuseImmediate() {
        // The truncate metric covers the whole attempt, including the fallback drop.
        try (PKTempTableCostMetric ignore = metric.truncateTable()) {
            // The creator's request context is installed on this thread for the truncate and
            // re-registration.
            try (AutoCloseable ac = rc.setupThreadRequestContext()) {
                // If the type cannot be reused, or the core service refuses the table, it is
                // dropped instead.
                if (coreService.canReuse(type)) {
                    operator.truncate(route, this);
                    if (coreService.reuse(this)) {
                        return;
                    }
                }
                asyncDrop();
            }
        } catch (Exception ex) {
            // Any failure, including one raised while restoring the context, ends in a drop; the
            // warning is written only when this setting is on.
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable:{} reuse fail,msg:{}", name, ex.getMessage(), ex);
            }
            asyncDrop();
        }
    }

    @Override
    public void clear(int version) {
        // Deletes only the rows carrying this single version.
        operator.delete(route, this, Sets.newHashSet(version));
    }

    @Override
    public String toString() {
        return "PKTempTable::" + name + '#' + type + '#' + route.getRouteKey() + '#' + rc;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void insert(Collection<?> pks, int version) {
        // t1 is taken before the limiter wait and t2 after it. For example, t1=1000, t2=1040 and
        // t3=1100 log cost=100ms and insertCost=60ms.
        long t1 = System.currentTimeMillis();
        try (
                Limiter.Ticket ticket = Limiter.acquire(Limiter.Action.INSERT_DATA, route.getRouteKey());
                ObserveLogRecord ignore = buildObserveLogRecord("bos_corelib_temptable_init", route.getRouteKey())
        ) {
            long t2 = System.currentTimeMillis();
            operator.insert(route, this, pks, version);
            long t3 = System.currentTimeMillis();
            log.info("PKTempTableInsertStats: routeKey={}, idCount={}, cost={}ms, insertCost={}ms, limiterAcquireCost={}ms", 
                route.getRouteKey(), pks.size(), t3 - t1, t3 - t2, ticket.getCost());
        }
    }

    @Override
    public void close(int version) {
        this.close();
    }

    @Override
    public boolean isReuseInTx() {
        return false;
    }

    @Override
    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }
}
