/*
 * Tests AccountUtils against MC rows written through TestDB. It covers the per-tenant account
 * cache with its reload and clearing, and the merge of db.configured.datasources into an account's
 * instances. It also covers choosing the correct account by id, domain, default flag or order, and
 * the error cases of that choice. Further tests cover JDBC properties per route, environment-wide
 * and eid lookups, and the handling of tenant account events. Each test writes its own tenant so
 * that tests never see each other's rows.
 */
package kd.bos.dc.utils;

import static kd.bos.TestDB.account;
import static kd.bos.TestDB.instance;
import static kd.bos.TestDB.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountUtilsTest {

    static {
        // tenant tu_merge, account 2101: two read-write and one read-only instance of basedata, one of report
        String instance = "tu_merge,2101,%s,postgresql,localhost,5432,kd_acct2,public,postgres,postgres,%s,%s;";
        // The placeholders are route key, read-only flag and load factor. The four entries are
        // basedata rw 1, basedata rw 2, basedata ro 3 and report ro 4, all on kd_acct2.
        System.setProperty("db.configured.datasources", String.format(instance + instance + instance + instance,
                "basedata", false, 1, "basedata", false, 2, "basedata", true, 3, "report", true, 4));
    }

    @BeforeEach
    void clearCaches() {
        // the rows of earlier runs may be cached by another test
        AccountUtils.clearAccountCache();
    }

    private static List<String> ids(List<Account> accounts) {
        return accounts.stream().map(Account::getAccountId).collect(Collectors.toList());
    }

    @Test
    void accountsAreCachedPerTenantReloadedAndCleared() throws Exception {
        tenant("tu_acc");
        account("tu_acc", "2001", null, null, false);
        // The first load reads the MC and caches the list for tu_acc.
        List<Account> accounts = AccountUtils.getAllAccounts("tu_acc");
        assertEquals(List.of("2001"), ids(accounts));

        account("tu_acc", "2002", null, null, false);
        // Account 2002 now exists in the MC, yet the cached list object comes back unchanged.
        assertSame(accounts, AccountUtils.getAllAccounts("tu_acc"));
        // Reloads the tenant's accounts from the MC into the cache.
        AccountUtils.updateAccountList("tu_acc");
        assertEquals(List.of("2001", "2002"), ids(AccountUtils.getAllAccounts("tu_acc")));
        // getSingleAccount picks an account by id out of the list it is given.
        assertEquals("2002", AccountUtils.getSingleAccount(AccountUtils.getAllAccounts("tu_acc"), "2002").getAccountId());

        List<Account> cached = AccountUtils.getAllAccounts("tu_acc");
        // After clearing, the next call builds a new list object.
        AccountUtils.clearAccountCache();
        assertNotSame(cached, AccountUtils.getAllAccounts("tu_acc"));
        // A blank tenant id is refused with KDException.
        assertThrows(KDException.class, () -> AccountUtils.getAllAccounts(" "));
    }

    @Test
    void configuredInstancesReplaceThoseOfTheirRouteKey() throws Exception {
        // The MC gives sys one rw instance and basedata one rw and two ro instances, all on
        // kd_acct1. The configured entries are expected to replace every basedata row and to add
        // report.
        tenant("tu_merge");
        account("tu_merge", "2101", null, null, true);
        instance("2101", "sys", "kd_acct1", false, 0);
        instance("2101", "basedata", "kd_acct1", false, 0);
        instance("2101", "basedata", "kd_acct1", true, 0);
        instance("2101", "basedata", "kd_acct1", true, 0);
        Set<String> instances = new TreeSet<>();
        // Instances become route:database:rw-or-ro:load strings in a sorted set, so neither order
        // nor duplicates affect the comparison.
        AccountUtils.getAllAccounts("tu_merge").get(0).getDBInstanceList().forEach(i -> instances.add(
                i.getRouteKey() + ':' + i.getDBInsatnce() + ':' + (i.isReadOnly() ? "ro" : "rw") + ':' + i.getLoadFactor()));
        // the first configured read-write instance and every configured read-only one; sys stays the MC's
        assertEquals(Set.of("basedata:kd_acct2:rw:1", "basedata:kd_acct2:ro:3", "report:kd_acct2:ro:4", "sys:kd_acct1:rw:0"), instances);
    }

    @Test
    void correctAccountByIdDomainDefaultOrFirst() throws Exception {
        // tu_fb has 2201 on host-a and the default 2202 on host-b; tu_first has two accounts,
        // neither a default nor with a domain.
        tenant("tu_fb");
        account("tu_fb", "2201", null, "host-a", false);
        account("tu_fb", "2202", null, "host-b", true);
        tenant("tu_first");
        account("tu_first", "2301", null, null, false);
        account("tu_first", "2302", null, null, false);
        // A null account id picks the default account.
        assertEquals("2202", AccountUtils.getCorrectAccount(null, "tu_fb").getAccountId());
        // The tenant's context URL names host-a, so an empty id picks the account whose docdomain
        // is host-a ahead of the default. The URL is read by DcUrlServiceManager's
        // domain.contextUrl setting.
        System.setProperty("domain.contextUrl.tu_fb", "https://host-a/ierp");
        assertEquals("2201", AccountUtils.getCorrectAccount("", "tu_fb").getAccountId());
        // With no default and no domain, the first account, 2301, is chosen.
        assertEquals("2301", AccountUtils.getCorrectAccount(null, "tu_first").getAccountId());

        // a miss reloads the tenant's accounts once
        account("tu_fb", "2203", null, null, false);
        // 2203 was inserted after tu_fb's accounts were cached, so finding it proves the reload on
        // a miss.
        assertEquals("2203", AccountUtils.getCorrectAccount("2203", "tu_fb").getAccountId());
    }

    @Test
    void correctAccountFailuresAreFormatErrorsOrNotFound() throws Exception {
        tenant("tu_fail");
        account("tu_fail", "2401", null, null, false);
        // A non-numeric id fails with the id in the message.
        KDException notNumeric = assertThrows(KDException.class, () -> AccountUtils.getCorrectAccount("abc", "tu_fail"));
        assertEquals("AccountId format error. accountId=abc", notNumeric.getMessage());
        // A 51-digit id is numeric but too long. It fails as loginBizException with no id in the
        // message.
        KDException tooLong = assertThrows(KDException.class,
                () -> AccountUtils.getCorrectAccount("1".repeat(51), "tu_fail"));
        assertEquals(LoginErrorCode.loginBizException, tooLong.getErrorCode());
        assertEquals("AccountId format error.", tooLong.getMessage());
        // A well-formed id that the tenant lacks, even after the reload, fails as
        // loginWrongAccountException, and the message starts with accountId,tenantId.
        KDException notFound = assertThrows(KDException.class, () -> AccountUtils.getCorrectAccount("2499", "tu_fail"));
        assertEquals(LoginErrorCode.loginWrongAccountException, notFound.getErrorCode());
        assertTrue(notFound.getMessage().startsWith("2499,tu_fail"));
    }

    @Test
    void jdbcPropertiesOfTheDefaultAndOfARouteInstance() throws Exception {
        // sys and basedata each get a read-only row first and a read-write row second, on opposite
        // databases. The results therefore show that the read-write instance wins whatever the row
        // order.
        tenant("tu_db");
        account("tu_db", "2501", null, null, false);
        instance("2501", "sys", "kd_acct2", true, 0);
        instance("2501", "sys", "kd_acct1", false, 0);
        instance("2501", "basedata", "kd_acct1", true, 0);
        instance("2501", "basedata", "kd_acct2", false, 0);
        // The appended text follows the currentSchema parameter, joined with &.
        System.setProperty("db.url.append", "connectTimeout=5");
        Account account = AccountUtils.getCorrectAccount("2501", "tu_db");

        // Gives native JDBC properties for the default connection, the read-write sys instance on
        // kd_acct1.
        Properties properties = AccountUtils.getTenantDBInfo(account);
        assertEquals("jdbc:postgresql://localhost:5432/kd_acct1?currentSchema=public&connectTimeout=5", properties.getProperty("url"));
        assertEquals("postgres", properties.getProperty("username"));
        // BASEDATA matches basedata regardless of case. The properties feed DriverManager
        // directly, and the database it reports proves that the read-write kd_acct2 was picked.
        Properties routeProperties = AccountUtils.getTenantDBInfoByRoutekey(account, "BASEDATA");
        try (Connection con = DriverManager.getConnection(routeProperties.getProperty("url"), routeProperties);
                ResultSet rs = con.createStatement().executeQuery("select current_database()")) {
            rs.next();
            assertEquals("kd_acct2", rs.getString(1));
        }
        // The account has no instance for route report, so the lookup throws KDException.
        assertThrows(KDException.class, () -> AccountUtils.getTenantDBInfoByRoutekey(account, "report"));
        // DB types come back as a set, so two PostgreSQL instances give one entry.
        assertEquals(Set.of(DBType.PostgreSQL), AccountUtils.getAccountDBTypes("tu_db", "2501"));
    }

    @Test
    void tenantsAndAccountsOfTheCurrentEnvironment() throws Exception {
        tenant("tu_env");
        account("tu_env", "2601", "92601", null, false);
        // Lookups across every tenant of the environment must see the freshly written tu_env and
        // its account 2601 with eid 92601.
        List<TenantInfo> tenants = AccountUtils.getAllTenantsByCurrentEnv();
        assertTrue(tenants.stream().anyMatch(t -> t.getId().equals("tu_env")));
        assertTrue(ids(AccountUtils.getAllAccountsOfCurrentEnv()).contains("2601"));
        assertEquals("2601", AccountUtils.getAccountById("2601").getAccountId());
        assertEquals("tu_env", AccountUtils.getTenantInfoByEid("92601").get(0).getId());
        // This variant takes eids as longs.
        assertEquals("tu_env", AccountUtils.getTenantInfoByEids(List.of(92601L)).get(0).getId());
        assertEquals("2601", AccountUtils.getAccountByEid("92601").getAccountId());
        // An eid that no account has makes getAccountByEid throw KDException.
        assertThrows(KDException.class, () -> AccountUtils.getAccountByEid("92699"));

        // a tenant missing from the cached list is looked for once more after a reload
        tenant("tu_late");
        assertEquals("tu_late", AccountUtils.getTenantByid("tu_late").getId());
        // A tenant that is still missing after the reload fails with KDException.
        assertThrows(KDException.class, () -> AccountUtils.getTenantByid("tu_never"));
    }

    @Test
    void addedAccountsAreHandledOnlyUnderZKAndRemovedOnesLeaveTheCache() throws Exception {
        tenant("tu_evt");
        account("tu_evt", "2701", null, null, false);
        instance("2701", "sys", "kd_acct1", false, 0);
        assertEquals(List.of("2701"), ids(AccountUtils.getAllAccounts("tu_evt")));
        // 2702 is written after tu_evt's list was cached, so only an event can bring it in.
        account("tu_evt", "2702", null, null, false);
        instance("2702", "sys", "kd_acct2", false, 0);
        // The event's account list is empty, so the tests expect the handler to reread the tenant
        // rather than take accounts from the event.
        TenantListenerInfo added = new TenantListenerInfo("tu_evt", Collections.emptyList());

        // With mc.type unset, the added event changes nothing: the cached list stays the same and
        // no pool exists for 2702.
        TenantListenerManager.fireTenantAccountsAdded(added);
        assertEquals(List.of("2701"), ids(AccountUtils.getAllAccounts("tu_evt")));
        assertNull(MCDBUtil.getDataSource("2702"));
        // Under mc.type zk the same event reloads tu_evt's accounts and registers a pool for 2702
        // in MCDBUtil. The setting is cleared right after so that other tests see the default.
        System.setProperty("mc.type", "zk");
        TenantListenerManager.fireTenantAccountsAdded(added);
        System.clearProperty("mc.type");
        List<Account> accounts = AccountUtils.getAllAccounts("tu_evt");
        assertEquals(List.of("2701", "2702"), ids(accounts));
        // The pool built for 2702 opens a working connection.
        try (Connection con = MCDBUtil.getDataSource("2702").getConnection()) {
            assertTrue(con.isValid(2));
        }

        // Removing both accounts empties the cached list and unregisters their pools. It also
        // takes tu_evt out of the environment's tenant list.
        TenantListenerManager.fireTenantAccountsRemoved(new TenantListenerInfo("tu_evt",
                List.of(new Account("2701", null, null, false), new Account("2702", null, null, false))));
        assertTrue(AccountUtils.getAllAccounts("tu_evt").isEmpty());
        assertNull(MCDBUtil.getDataSource("2701"));
        assertFalse(AccountUtils.getAllTenantsByCurrentEnv().stream().anyMatch(t -> t.getId().equals("tu_evt")));
    }
}
