/*
 * The life of a table runs as follows. PKTempTableCoreService hands it out and checks valid before
 * handing out a pooled one again. It calls onUsing when the table is reused and asyncDrop once the
 * table is no longer valid. PKTempTableAsyncReuseService runs reuseImmediate in the background.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;

/**
 * A temp table of primary keys on one route's database.
 */
public interface InnerPKTempTable extends AutoCloseable {

    boolean valid();

    String getName();

    PKTempTableType getType();

    RequestContextInfo getContext();

    DBRoute getRoute();

    @Override
    void close();

    void close(int version);

    /**
     * Called when the table is handed out again from reuse.
     */
    void onUsing();

    void asyncDrop();

    void reuseImmediate();

    void clear(int version);

    int getVersion();

    void insert(Collection<?> pks, int version);

    boolean isReuseInTx();

    void setReuse(boolean reuse);
}
