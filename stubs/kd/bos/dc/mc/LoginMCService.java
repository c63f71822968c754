package kd.bos.dc.mc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the management center (MC) client: the MC server can't be had here, so this reads
 * the tenants, accounts and DB instances of the MC database (stubs/mc_schema.sql) over
 * DBConfig.getMCConnection(). Both lists come back mutable.
 */
public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<Account> getAllAccounts(String tenantId) {
        try (Connection con = DBConfig.getMCConnection(); PreparedStatement ps = con.prepareStatement(
                "select faccountid, feid, fdocdomain, fisdefault from t_mc_account where ftenantid = ? order by faccountid")) {
            ps.setString(1, tenantId);
            List<Account> accounts = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Account account = new Account(rs.getString(1), rs.getString(2), rs.getString(3), rs.getBoolean(4));
                    account.setDBInstanceList(getDBInstances(con, account.getAccountId()));
                    accounts.add(account);
                }
            }
            return accounts;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<DBInstance> getDBInstances(Connection con, String accountId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("select froutekey, fdbtype, fdbip, fdbport, fdbinstance, fdbschema,"
                + " fdbuser, fdbpassword, freadonly, floadfactor from t_mc_dbinstance where faccountid = ? order by fid")) {
            ps.setString(1, accountId);
            List<DBInstance> instances = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    instances.add(new DBInstance(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getBoolean(9), rs.getInt(10)));
                }
            }
            return instances;
        }
    }

    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        try (Connection con = DBConfig.getMCConnection();
                ResultSet rs = con.createStatement().executeQuery("select fid from t_mc_tenant order by fid")) {
            List<TenantInfo> tenants = new ArrayList<>();
            while (rs.next()) {
                tenants.add(new TenantInfo(rs.getString(1)));
            }
            return tenants;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
