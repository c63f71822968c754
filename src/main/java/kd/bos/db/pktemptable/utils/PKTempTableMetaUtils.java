/*
 * Writes and removes the metadata rows that name temp tables, each on its own connection through
 * PKTempTableOperator.update, so the rows never share a transaction with the table's create or
 * drop.
 */
package kd.bos.db.pktemptable.utils;

import java.time.LocalDateTime;
import java.util.Collections;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

/**
 * The rows of the metadata table t_pktemptable_meta (pktemptable_meta.sql) in the route's database.
 */
public class PKTempTableMetaUtils {

    public static void insert(DBRoute route, String name, LocalDateTime createTime) {
        // The LocalDateTime goes in through setObject, which needs a driver that maps java.time
        // types.
        PKTempTableOperator.update(route, "insert into t_pktemptable_meta (fname, fcreatetime) values (?, ?)",
                Collections.singletonList(new Object[] {name, createTime}));
    }

    public static void delete(DBRoute route, String name) {
        PKTempTableOperator.update(route, "delete from t_pktemptable_meta where fname = ?",
                Collections.singletonList(new Object[] {name}));
    }
}
