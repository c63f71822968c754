/*
 * Keeps, for each type, a bounded queue of closed tables. getPKTempTable drains that queue for a
 * valid table, drops stale ones, and creates a table when none is left; reuse puts a closed table
 * back. The pools are concurrent structures, so threads may share one service.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

/**
 * Serves the PK temp tables of one route in the request context it is made in, and keeps a
 * bounded pool of closed tables per type for reuse.
 */
public class PKTempTableCoreService {

    private final DBRoute route;
    private final PKTempTableOperator operator = new PKTempTableOperator();
    /**
     * Pools are made lazily, one per type, with the size read when each is first used.
     */
    private final Map<PKTempTableType, BlockingQueue<InnerPKTempTable>> pools = new ConcurrentHashMap<>();

    public PKTempTableCoreService(DBRoute route) {
        this.route = route;
    }

    public DBRoute getRoute() {
        return route;
    }

    public PKTempTableOperator getOperator() {
        return operator;
    }

    private BlockingQueue<InnerPKTempTable> getPool(PKTempTableType type) {
        return pools.computeIfAbsent(type, key -> new ArrayBlockingQueue<>(PKTempTableConfig.getReusePoolSize()));
    }

    public boolean canReuse(PKTempTableType type) {
        // Only a hint: another thread may fill the pool first, so the result of reuse must still
        // be checked.
        return getPool(type).remainingCapacity() > 0;
    }

    /**
     * Takes a closed table back; false when the pool is full.
     */
    public boolean reuse(InnerPKTempTable table) {
        return getPool(table.getType()).offer(table);
    }

    /**
     * A pooled table that is still valid, else a new one. A pooled table no longer valid is dropped.
     */
    public InnerPKTempTable getPKTempTable(PKTempTableType type) {
        InnerPKTempTable table;
        // If the pool holds an invalid A and then a valid B, A is dropped asynchronously, B gets
        // onUsing and is returned, and any later entries stay pooled.
        while ((table = getPool(type).poll()) != null) {
            if (table.valid()) {
                table.onUsing();
                return table;
            }
            table.asyncDrop();
        }
        return InnerPKTempTableImpl.create(this, type);
    }
}
