/*
 * Removes read-only instances from an account in place when db.splittingread.enable is "false" in
 * any case; an unset setting or any other value keeps them.
 */
package kd.bos.db.splittingread;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class SplittingReadConfig {

    /**
     * With read/write splitting switched off (db.splittingread.enable=false), the account's
     * read-only instances are dropped.
     */
    public static void turnAccount(Account account) {
        if ("false".equalsIgnoreCase(ConfigurationFactory.getGlobalConfiguration().getProperty("db.splittingread.enable"))) {
            // The account's list must allow removal.
            account.getDBInstanceList().removeIf(DBInstance::isReadOnly);
        }
    }
}
