/*
 * Parses the configured entries once, when the object is built, and for each tenant and account
 * wraps the matching instances in a fresh Account.
 */
package kd.bos.db.datasource;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

/**
 * The data sources of the setting db.configured.datasources, merged into the MC's accounts.
 */
public class ConfiguredDataSource {

    private final List<DataSourceInfo> infos = DataSourceInfo.load("db.configured.datasources");

    public boolean hasConfiguredDataSource() {
        return !infos.isEmpty();
    }

    /**
     * An account holding the configured instances of the tenant and account, or null.
     */
    public Account getExtendAccount(String tenantId, String accountId) {
        // An entry whose tenant or account field was empty holds null and so never matches; the
        // ids passed in must be non-null.
        List<DBInstance> instances = infos.stream()
                .filter(info -> tenantId.equals(info.tenantId) && accountId.equals(info.accountId))
                .map(info -> info.instance).collect(Collectors.toList());
        if (instances.isEmpty()) {
            return null;
        }
        // The account has no eid and no doc domain and is not the default; its instances keep the
        // order they have in the setting.
        Account account = new Account(accountId, null, null, false);
        account.setDBInstanceList(instances);
        return account;
    }
}
