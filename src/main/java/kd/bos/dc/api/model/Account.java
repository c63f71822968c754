/*
 * The instance list is live and mutable: setDBInstanceList stores the given list itself, and the
 * lookups scan it in order, skipping read-only instances.
 */
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An account (数据中心) of a tenant and its DB instances. Accounts are equal by account id.
 */
public class Account {

    private final String accountId;
    private final String eid;
    private final String docDomain;
    private final boolean isDefault;
    /**
     * Starts empty, so lookups on a new account return null.
     */
    private List<DBInstance> dbInstanceList = new ArrayList<>();

    public Account(String accountId, String eid, String docDomain, boolean isDefault) {
        this.accountId = accountId;
        this.eid = eid;
        this.docDomain = docDomain;
        this.isDefault = isDefault;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEid() {
        return eid;
    }

    public String getDocDomain() {
        return docDomain;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }

    public void setDBInstanceList(List<DBInstance> dbInstanceList) {
        this.dbInstanceList = dbInstanceList;
    }

    /**
     * The first read-write instance.
     */
    public DBInstance getDefaultDBInstance() {
        // A list of read-only A, read-write B and read-write C gives B; the result is null when
        // the list is empty or all read-only.
        return dbInstanceList.stream().filter(i -> !i.isReadOnly()).findFirst().orElse(null);
    }

    /**
     * The first read-write instance of the route key, case ignored.
     */
    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        // The given routeKey must be non-null, and instances with a null route key never match;
        // since case is ignored, "r1" finds an instance keyed "R1".
        return dbInstanceList.stream().filter(i -> !i.isReadOnly() && routeKey.equalsIgnoreCase(i.getRouteKey()))
                .findFirst().orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so accounts with different instances are equal, and two null ids are
        // equal too; hashCode follows the same id.
        return o instanceof Account && Objects.equals(accountId, ((Account) o).accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(accountId);
    }

    @Override
    public String toString() {
        // The instance list is not included.
        return "Account[" + accountId + ", eid=" + eid + ", docDomain=" + docDomain + ", default=" + isDefault + "]";
    }
}
