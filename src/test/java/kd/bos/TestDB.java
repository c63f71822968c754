/*
 * A test helper for the local PostgreSQL. Its static initializer sets the MC driver and the
 * Base64-encoded URL of kd_mc as system properties; it runs on the first call into the class, such
 * as a test's first tenant call. Each query or update opens a fresh DriverManager connection to
 * the named database and binds its parameters by position. tenant, account and instance write MC
 * rows. Call tenant first, because it deletes the tenant's earlier accounts and instances before
 * inserting the tenant again.
 */
package kd.bos;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/**
 * The local PostgreSQL of stubs/postgres.sh: the MC settings point at its database kd_mc, and the
 * tests write their own MC rows. Each DB instance written is a PostgreSQL database on this machine.
 */
public final class TestDB {

    static {
        System.setProperty("mcdbdriver_ksql", "org.postgresql.Driver");
        System.setProperty("mcdburl_ksql", Base64.getEncoder().encodeToString(url("kd_mc").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * User and password travel in the URL query, so DriverManager needs no Properties.
     */
    private static String url(String db) {
        return "jdbc:postgresql://localhost:5432/" + db + "?user=postgres&password=postgres";
    }

    /**
     * The first column of the first row, as a long.
     */
    public static long query(String db, String sql, Object... params) throws SQLException {
        // Connection, statement and result set close in reverse order, even when the query throws.
        try (Connection con = DriverManager.getConnection(url(db)); PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            // The query must return at least one row, because getLong on a cursor that is not on a
            // row throws SQLException. The count queries used by the tests always return one row.
            rs.next();
            return rs.getLong(1);
        }
    }

    public static void update(String db, String sql, Object... params) throws SQLException {
        try (Connection con = DriverManager.getConnection(url(db)); PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    /**
     * setObject lets the Java type choose the SQL type, so a boolean fills freadonly and an int
     * fills floadfactor.
     */
    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Writes the tenant anew, without accounts.
     */
    public static void tenant(String tenantId) throws SQLException {
        // Removes the instances through the tenant's accounts before the accounts, and the
        // accounts before the tenant, so no instance row is left for an account that is gone.
        update("kd_mc", "delete from t_mc_dbinstance where faccountid in (select faccountid from t_mc_account where ftenantid = ?)", tenantId);
        update("kd_mc", "delete from t_mc_account where ftenantid = ?", tenantId);
        update("kd_mc", "delete from t_mc_tenant where fid = ?", tenantId);
        update("kd_mc", "insert into t_mc_tenant (fid) values (?)", tenantId);
    }

    /**
     * eid and docDomain may be null; isDefault sets fisdefault, which marks the tenant's default
     * account.
     */
    public static void account(String tenantId, String accountId, String eid, String docDomain, boolean isDefault) throws SQLException {
        update("kd_mc", "insert into t_mc_account (faccountid, ftenantid, feid, fdocdomain, fisdefault) values (?, ?, ?, ?, ?)",
                accountId, tenantId, eid, docDomain, isDefault);
    }

    /**
     * Every instance is a PostgreSQL database on localhost:5432 with schema public and user and
     * password postgres. Only route key, database, read-only flag and load factor vary.
     */
    public static void instance(String accountId, String routeKey, String db, boolean readOnly, int loadFactor) throws SQLException {
        update("kd_mc", "insert into t_mc_dbinstance (faccountid, froutekey, fdbtype, fdbip, fdbport, fdbinstance, fdbschema,"
                + " fdbuser, fdbpassword, freadonly, floadfactor) values (?, ?, 'postgresql', 'localhost', '5432', ?, 'public',"
                + " 'postgres', 'postgres', ?, ?)", accountId, routeKey, db, readOnly, loadFactor);
    }
}
