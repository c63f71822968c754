/*
 * Tests DBConfig against MC rows for tenant td_cfg. It covers the configs loaded for a route,
 * their caching until a tenant-changed event, and the db.custom.datasources entries that add a
 * route template and override an account's routes. It also covers MySQL database sharing and the
 * MC connection. Because that setting is read when DBConfig loads, this class's static block has
 * to run before anything else in the JVM touches DBConfig.
 */
package kd.bos.db.datasource;

import static kd.bos.TestDB.account;
import static kd.bos.TestDB.instance;
import static kd.bos.TestDB.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DBType;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Custom entries are split by semicolons and their fields by commas: tenant, account, route, type,
 * host, port, database, schema, user, password, read-only, load factor. The template leaves tenant
 * and account empty, and the second entry uses * for every route and an empty schema.
 */
class DBConfigTest {

    static {
        // read when DBConfig loads: a template of the route tpl, and every route of account 3102
        System.setProperty("db.custom.datasources", ",,tpl,postgresql,localhost,5432,kd_acct2,public,postgres,postgres,false,0;"
                + "td_cfg,3102,*,mysql,dbhost,3306,custom_db,,root,secret,false,0");
    }

    @BeforeAll
    static void writeMC() throws Exception {
        tenant("td_cfg");
        account("td_cfg", "3101", null, null, false);
        // sys of 3101 has a read-write kd_acct1 and a read-only kd_acct2 with load factor 2.
        // Loading sys with the flag true therefore gives two configs, and the read-only one comes
        // second.
        instance("3101", "sys", "kd_acct1", false, 0);
        instance("3101", "sys", "kd_acct2", true, 2);
        instance("3101", "basedata", "kd_acct1", false, 0);
        account("td_cfg", "3102", null, null, false);
        // 3102's one MC instance is covered by the td_cfg,3102,* custom entry.
        instance("3102", "sys", "kd_acct1", false, 0);
    }

    private static List<Integer> ids(List<DBConfig> configs) {
        return configs.stream().map(DBConfig::getId).collect(Collectors.toList());
    }

    @Test
    void configsOfARouteAreBuiltCachedAndClearedByTenantEvents() {
        // Route key SYS in upper case still finds the sys rows, and getRouteKey returns it in
        // lower case.
        List<DBConfig> configs = DBConfig.loadFromDataCenter("td_cfg", "SYS", "3101", true);
        assertEquals(2, configs.size());
        DBConfig config = configs.get(0);
        // The URL carries the jdbc:kd: prefix, and the schema goes in as currentSchema.
        assertEquals("jdbc:kd:postgresql://localhost:5432/kd_acct1?currentSchema=public", config.getUrl());
        assertEquals("sys", config.getRouteKey());
        assertEquals("3101", config.getAccountId());
        assertTrue(configs.get(1).isReadOnly());

        // Equal ids on a second load show the list came from the cache. After a tenant-changed
        // event for td_cfg, newly built configs carry different ids.
        assertEquals(ids(configs), ids(DBConfig.loadFromDataCenter("td_cfg", "sys", "3101", true)));
        TenantListenerManager.fireTenantChanged(new TenantListenerInfo("td_cfg", List.of()));
        assertNotEquals(ids(configs), ids(DBConfig.loadFromDataCenter("td_cfg", "sys", "3101", true)));

        // With db.splittingread.enable false and the flag false, one config is returned.
        System.setProperty("db.splittingread.enable", "false");
        assertEquals(1, DBConfig.loadFromDataCenter("td_cfg", "sys", "3101", false).size());
        // A blank tenant id and a null account id are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DBConfig.loadFromDataCenter(" ", "sys", "3101", true));
        assertThrows(IllegalArgumentException.class, () -> DBConfig.loadFromDataCenter("td_cfg", "sys", null, true));
    }

    @Test
    void customDataSourcesReplaceTheAccountsInstancesOfTheirRoute() {
        // 3101 has no MC row for route tpl, so the template entry supplies it, filled in with
        // td_cfg and 3101. getSchema reports the entry's kd_acct2.
        List<DBConfig> template = DBConfig.loadFromDataCenter("td_cfg", "tpl", "3101", false);
        assertEquals(1, template.size());
        assertEquals("td_cfg", template.get(0).getTenantId());
        assertEquals("3101", template.get(0).getAccountId());
        assertEquals("kd_acct2", template.get(0).getSchema());

        // The * entry for 3102 replaces its MC sys instance, so the single config is the MySQL
        // one.
        List<DBConfig> replaced = DBConfig.loadFromDataCenter("td_cfg", "sys", "3102", false);
        assertEquals(1, replaced.size());
        assertEquals(DBType.MySQL, replaced.get(0).getDBType());
        // No custom entry names 3101's basedata, so its MC instance on kd_acct1 stays.
        assertEquals("kd_acct1", DBConfig.loadFromDataCenter("td_cfg", "basedata", "3101", false).get(0).getSchema());
    }

    @Test
    void aMySQLDatabaseSharesItsServerAndAnotherTypesDoesNot() {
        // Both MySQL configs share host, port and user but differ in database. The test expects
        // canSharingDB true, canSharing false and a sharing id of host:port/database.
        DBConfig mysql1 = DBConfig.of(null, null, "r", DBType.MySQL, "dbhost", 3306, "db1", "root", "pwd", null, 0, false);
        DBConfig mysql2 = DBConfig.of(null, null, "r", DBType.MySQL, "dbhost", 3306, "db2", "root", "pwd", null, 0, false);
        assertTrue(mysql1.canSharingDB(mysql2));
        assertFalse(mysql1.canSharing(mysql2));
        assertEquals("dbhost:3306/db1", mysql1.getSharingId());

        // The PostgreSQL overload also takes a schema. Here the same server with different
        // databases cannot share.
        DBConfig pg1 = DBConfig.of(null, null, "r", DBType.PostgreSQL, "dbhost", 5432, "db1", "public", "root", "pwd", null, 0, false);
        DBConfig pg2 = DBConfig.of(null, null, "r", DBType.PostgreSQL, "dbhost", 5432, "db2", "public", "root", "pwd", null, 0, false);
        assertFalse(pg1.canSharingDB(pg2));
    }

    @Test
    void mcConnectionFromTheSettings() throws Exception {
        // Opens the MC connection from the settings that TestDB's static initializer set when
        // writeMC first called tenant.
        try (Connection con = DBConfig.getMCConnection()) {
            assertTrue(con.isValid(2));
        }
    }
}
