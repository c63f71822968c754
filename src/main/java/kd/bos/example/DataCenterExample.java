/*
 * Runs the library end to end. It sets the MC driver and the Base64-encoded MC URL as system
 * properties, then rewrites the example tenant's rows in the MC database, and then works inside a
 * thread request context. There it looks up the tenant by eid, lists the accounts, picks the
 * default account, and loads the basedata DB configs and JDBC URL. It ends by filling a PK temp
 * table. Old rows are deleted first, from instances up to the tenant, so every run starts from the
 * same MC state.
 */
package kd.bos.example;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableCoreService;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

/**
 * One short example against the local PostgreSQL of stubs/postgres.sh: it does the host's part
 * (the MC settings, a tenant with two accounts in the MC database, a request context), then calls
 * the library as a caller would.
 */
public class DataCenterExample {

    /**
     * Binds params to the ? markers in order, 1-based, with setObject, and runs one update; the
     * statement is closed even if it fails.
     */
    private static void execute(Connection mc, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = mc.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    public static void main(String[] args) throws Exception {
        // Both settings are in place before the first MC connection is opened below, and the URL
        // setting is given Base64-encoded.
        System.setProperty("mcdbdriver_ksql", "org.postgresql.Driver");
        System.setProperty("mcdburl_ksql", Base64.getEncoder().encodeToString(
                "jdbc:postgresql://localhost:5432/kd_mc?user=postgres&password=postgres".getBytes(StandardCharsets.UTF_8)));

        try (Connection mc = DBConfig.getMCConnection()) {
            execute(mc, "delete from t_mc_dbinstance where faccountid in ('1001', '1002')");
            execute(mc, "delete from t_mc_account where ftenantid = 'ex_tenant'");
            execute(mc, "delete from t_mc_tenant where fid = 'ex_tenant'");
            execute(mc, "insert into t_mc_tenant (fid) values ('ex_tenant')");
            // Account 1001 is the tenant's default, which getCorrectAccount with a null account id
            // is expected to choose below.
            execute(mc, "insert into t_mc_account (faccountid, ftenantid, feid, fisdefault) values ('1001', 'ex_tenant', '91001', true)");
            execute(mc, "insert into t_mc_account (faccountid, ftenantid, feid, fisdefault) values ('1002', 'ex_tenant', '91002', false)");
            // One template serves every instance row; only account, route key and database vary.
            // That gives 1001 sys and basedata on kd_acct1, and gives 1002 sys on kd_acct2.
            String instance = "insert into t_mc_dbinstance (faccountid, froutekey, fdbtype, fdbip, fdbport, fdbinstance, fdbschema,"
                    + " fdbuser, fdbpassword) values (?, ?, 'postgresql', 'localhost', '5432', ?, 'public', 'postgres', 'postgres')";
            execute(mc, instance, "1001", "sys", "kd_acct1");
            execute(mc, instance, "1001", "basedata", "kd_acct1");
            execute(mc, instance, "1002", "sys", "kd_acct2");
        }

        // The context names tenant ex_tenant and account 1001 for this thread, and
        // try-with-resources closes it when the block ends.
        try (AutoCloseable request = new RequestContextInfo("ex_tenant", "1001").setupThreadRequestContext()) {
            // eid 91002 belongs to account 1002, so this prints ex_tenant.
            System.out.println("tenant of eid 91002: " + AccountUtils.getTenantInfoByEid("91002").get(0).getId());
            System.out.println("accounts: " + AccountUtils.getAllAccounts("ex_tenant"));
            Account account = AccountUtils.getCorrectAccount(null, "ex_tenant");
            System.out.println("default account: " + account.getAccountId());

            // The arguments are tenant, route key, account id and a flag, and the route key
            // basedata resolves to 1001's basedata row on kd_acct1.
            List<DBConfig> configs = DBConfig.loadFromDataCenter("ex_tenant", "basedata", "1001", true);
            System.out.println("DBConfigs of basedata: " + configs);
            System.out.println("JDBC URL of basedata: " + AccountUtils.getTenantDBInfoByRoutekey(account, "basedata").getProperty("url"));

            // Closing the table through try-with-resources offers it back to the service's reuse
            // pool rather than dropping it.
            try (InnerPKTempTable table = new PKTempTableCoreService(new DBRoute("basedata")).getPKTempTable(PKTempTableType.LONG)) {
                table.insert(List.of(1L, 2L, 3L), 1);
                System.out.println("PK temp table " + table.getName() + " holds 3 keys; closing offers it for reuse");
            }
        }
    }
}
