/*
 * Each call opens its own connection from the thread's request context and the route, runs one
 * statement (batched when there are several rows) and closes the connection. A SQLException comes
 * back as a KDException carrying its message. Table names go into the SQL text, while values are
 * bound as parameters.
 */
package kd.bos.db.pktemptable.table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * JDBC on the route's database of the thread's RequestContextInfo. A table holds the keys
 * (fid) and their versions (fversion).
 */
public class PKTempTableOperator {

    /**
     * RequestContextInfo must be set on the calling thread; otherwise rc is null and this throws
     * NullPointerException. The "url" property picks the JDBC URL, and the whole Properties set
     * goes to DriverManager as connection info.
     */
    private static Connection getConnection(DBRoute route) throws SQLException {
        RequestContextInfo rc = RequestContextInfo.get();
        Properties properties = AccountUtils.getTenantDBInfoByRoutekey(
                AccountUtils.getCorrectAccount(rc.getAccountId(), rc.getTenantId()), route.getRouteKey());
        return DriverManager.getConnection(properties.getProperty("url"), properties);
    }

    /**
     * Runs the statement once when rows is null, else once per row in a batch.
     */
    public static void update(DBRoute route, String sql, Collection<Object[]> rows) {
        // No transaction spans calls; with JDBC's default auto-commit, each call commits on its
        // own.
        try (Connection con = getConnection(route); PreparedStatement ps = con.prepareStatement(sql)) {
            // A null rows means one execution without parameters; an empty collection still runs
            // executeBatch with nothing queued.
            if (rows == null) {
                ps.executeUpdate();
                return;
            }
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameters are 1-based, so row[0] fills the first '?'.
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.bOS, e.getMessage());
        }
    }

    public void create(DBRoute route, InnerPKTempTable table) {
        // A LONG table named t gives "create table t (fid bigint not null, fversion int not
        // null)".
        update(route, "create table " + table.getName() + " (fid " + table.getType().getColumnType()
                + " not null, fversion int not null)", null);
    }

    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> pks, int version) {
        // Every key gets the same version: keys [1, 2] with version 3 batch the rows (1, 3) and
        // (2, 3).
        update(route, "insert into " + table.getName() + " (fid, fversion) values (?, ?)",
                pks.stream().map(pk -> new Object[] {pk, version}).collect(Collectors.toList()));
    }

    public void truncate(DBRoute route, InnerPKTempTable table) {
        // Clears the rows of all versions at once, while delete removes only the versions given.
        update(route, "truncate table " + table.getName(), null);
    }

    public void delete(DBRoute route, InnerPKTempTable table, Set<Integer> versions) {
        // Runs one batched delete per version, so versions {1, 2} delete with 1 and then with 2.
        update(route, "delete from " + table.getName() + " where fversion = ?",
                versions.stream().map(version -> new Object[] {version}).collect(Collectors.toList()));
    }

    /**
     * Whether the table exists.
     */
    public boolean validTable(DBRoute route, String name) {
        // A null catalog and schema search every schema; the name is a pattern and must match the
        // stored case.
        try (Connection con = getConnection(route); ResultSet rs = con.getMetaData().getTables(null, null, name, null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.bOS, e.getMessage());
        }
    }

    public void drop(DBRoute route, String name) {
        update(route, "drop table " + name, null);
    }
}
