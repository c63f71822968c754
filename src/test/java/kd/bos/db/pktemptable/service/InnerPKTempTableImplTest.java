/*
 * Tests PK temp tables on route pk of account 4101, whose one instance is the local kd_acct1. It
 * covers creation with a t_pktemptable_meta row, inserts tagged with a version, clearing by
 * version, a reuse pool that holds one table, and validity against the timeout settings. Drops and
 * pool offers finish asynchronously, so every check after close polls with await.
 */
package kd.bos.db.pktemptable.service;

import static kd.bos.TestDB.account;
import static kd.bos.TestDB.instance;
import static kd.bos.TestDB.query;
import static kd.bos.TestDB.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.function.BooleanSupplier;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InnerPKTempTableImplTest {

    @BeforeAll
    static void writeMCAndStartRequest() throws Exception {
        // A pool of one lets the second test fill the pool with one table and then see the next
        // closed table refused.
        System.setProperty("pktemptable.reusePoolSize", "1");
        tenant("tp_pk");
        account("tp_pk", "4101", null, null, false);
        instance("4101", "pk", "kd_acct1", false, 0);
        // The thread request context is what lets new DBRoute("pk") resolve to tp_pk and 4101, so
        // the tests depend on running on this thread.
        new RequestContextInfo("tp_pk", "4101").setupThreadRequestContext();
    }

    private static long rows(InnerPKTempTable table) throws Exception {
        // Counts the rows in the temp table itself, in kd_acct1, the database behind route pk.
        return query("kd_acct1", "select count(*) from " + table.getName());
    }

    /**
     * Whether the table or its metadata row is there.
     */
    private static boolean exists(InnerPKTempTable table) {
        try {
            // Adds the metadata row count to the catalog count, so this is false only when both
            // the table and its metadata row are gone.
            return query("kd_acct1", "select (select count(*) from t_pktemptable_meta where fname = ?)"
                    + " + (select count(*) from pg_tables where tablename = ?)", table.getName(), table.getName()) > 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then checks once more before
        // failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("not in time");
        }
    }

    @Test
    void createInsertAndClearByVersion() throws Exception {
        InnerPKTempTable table = new PKTempTableCoreService(new DBRoute("pk")).getPKTempTable(PKTempTableType.LONG);
        assertTrue(table.getName().startsWith("tmp_pk_long_"));
        assertEquals(1, query("kd_acct1", "select count(*) from t_pktemptable_meta where fname = ?", table.getName()));
        // Three keys go in under version 1 and one under version 2; clear(2) removes only the
        // version-2 row, taking 4 rows to 3.
        table.insert(List.of(1L, 2L, 3L), 1);
        table.insert(List.of(4L), 2);
        assertEquals(4, rows(table));
        table.clear(2);
        assertEquals(3, rows(table));
        // Makes close drop the table instead of offering it for reuse.
        table.setReuse(false);
        table.close();
        // The drop happens in the background, so the test waits until both the table and its
        // metadata row are gone.
        await(() -> !exists(table));
    }

    @Test
    void closeOffersTheTableForReuseOrDropsIt() throws Exception {
        PKTempTableCoreService service = new PKTempTableCoreService(new DBRoute("pk"));
        InnerPKTempTable table = service.getPKTempTable(PKTempTableType.STRING);
        table.insert(List.of("a", "b"), 1);
        table.close();
        // canReuse goes false once the closed table sits in the pool of one, which leaves no room.
        await(() -> !service.canReuse(PKTempTableType.STRING));
        // The pooled table is handed back as the same object, and it has been emptied.
        assertSame(table, service.getPKTempTable(PKTempTableType.STRING));
        assertEquals(0, rows(table));

        // with the pool full, a closed table is refused and dropped
        InnerPKTempTable other = service.getPKTempTable(PKTempTableType.STRING);
        // The pool was emptied by the previous get, so a new table is created.
        assertNotSame(table, other);
        // table fills the pool again. When other closes it finds no room and is dropped.
        table.close();
        await(() -> !service.canReuse(PKTempTableType.STRING));
        other.close();
        await(() -> !exists(other));

        // The table still pooled is the one handed out; it is then dropped for good.
        assertSame(table, service.getPKTempTable(PKTempTableType.STRING));
        table.setReuse(false);
        table.close();
        await(() -> !exists(table));
    }

    @Test
    void validUntilTheUseTimeoutWouldPassTheClearTimeout() throws Exception {
        // A fresh table is valid under the default settings.
        InnerPKTempTable table = new PKTempTableCoreService(new DBRoute("pk")).getPKTempTable(PKTempTableType.LONG);
        assertTrue(table.valid());
        // valid rereads the use timeout, in minutes, on every call. The boundary the test expects
        // lies between 58 and 59.
        System.setProperty("pktemptable.useTimeoutMinute", "59");
        assertFalse(table.valid());
        System.setProperty("pktemptable.useTimeoutMinute", "58");
        assertTrue(table.valid());
        // Cleared so that later checks and tests see the default.
        System.clearProperty("pktemptable.useTimeoutMinute");

        table.setReuse(false);
        table.close();
        await(() -> !exists(table));
        // After the drop, valid still returns true; with pktemptable.alwaysValid set to true it
        // returns false.
        assertTrue(table.valid());
        System.setProperty("pktemptable.alwaysValid", "true");
        assertFalse(table.valid());
        System.clearProperty("pktemptable.alwaysValid");
    }
}
