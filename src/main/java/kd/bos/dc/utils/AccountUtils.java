/*
 * Keeps a cache of each tenant's accounts, read from LoginMCService and merged with any locally
 * configured accounts, plus a cached list of the current environment's tenants. It also turns an
 * account's database instance into JDBC connection properties. Lookups go through getAllAccounts,
 * which fills the cache on a miss. getCorrectAccount adds a forced reload when the first lookup
 * finds nothing. A tenant listener, registered in the static block, refreshes tenants, accounts
 * and data sources when accounts are added, and drops cached accounts when they are removed.
 * removeAccounts, updateTenant and updateAccountList lock on Account.class, while
 * getAllTenantsByCurrentEnv and getTenantByid lock on AccountUtils.class.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.ConfiguredDataSource;
import kd.bos.db.datasource.ConfiguredDataSources;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorBase;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.url.DcUrlServiceManager;
import kd.bos.dc.url.UrlServiceInterface;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper whose state lives in static fields, so every caller in the JVM shares the
 * same account and tenant caches.
 */
public class AccountUtils {

    private static final Logger logger = LoggerFactory.getLogger(AccountUtils.class);

    /**
     * Maps a tenant id to that tenant's account list. getAllAccounts adds entries with
     * putIfAbsent, and updateAccountList and removeAccounts replace them whole. The lists held
     * here are handed to callers as they are.
     */
    private static Map<String, List<Account>> datacenerMap = new ConcurrentHashMap<>();

    /**
     * Cached tenants of the current environment. getAllTenantsByCurrentEnv reloads it from MC when
     * it is null or empty. updateTenant and getTenantByid assign whatever MC returns, so it can
     * hold null after such a reload.
     */
    private static List<TenantInfo> allTenantList = new ArrayList<>();

    /**
     * Supplies the tenant domain URL used to match accounts by doc domain when no account id is
     * given. getDomainUrl fetches the default service again if this is null.
     */
    private static UrlServiceInterface urlService = DcUrlServiceManager.getDefaultService();

    static {
        // The static block runs once, at class initialisation, so the listener is registered from
        // the first use of any AccountUtils member.
        TenantListenerManager.addTenantListener(new TenantListener() {

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    // Added events are handled only when the system property mc.type equals ZK,
                    // ignoring case. The order is tenants first, then a fresh account list that
                    // replaces the cache, then data sources built from that fresh list. An exception
                    // is logged and skips the remaining steps.
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        updateTenant(tenantListenerInfo);
                        updateAccountList(tenantListenerInfo.getTenantnumber());
                        initialAllDatasourceOfTenant(tenantListenerInfo.getTenantnumber());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // Builds properties from each account's default instance through getTenantDBInfo and
            // hands them, with the account, to MCDBUtil.initalDataSource. The list read here is
            // the one updateAccountList has just stored. If getTenantDBInfo throws, the loop
            // stops, the exception is logged by the caller, and the tenant's later accounts are
            // not processed.
            private void initialAllDatasourceOfTenant(String tenantId) {
                List<Account> accountList = getAllAccounts(tenantId);
                if (accountList != null) {
                    for (Account currentAccount : accountList) {
                        MCDBUtil.initalDataSource(currentAccount, getTenantDBInfo(currentAccount));
                    }
                }
            }

            // Removals are handled whatever the mc.type property holds, unlike additions.
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                removeAccounts(tenantListenerInfo);
            }
        });
    }

    /**
     * Throws a KDException for a null tenant id or one that is only whitespace, such as "  ",
     * which trims to length 0. Otherwise it serves the cache and falls back to loading from MC.
     */
    public static List<Account> getAllAccounts(String tenantId) {
        PermissionManager.check();
        if ((tenantId == null) || (tenantId.trim().length() == 0)) {
            throw new KDException(LoginErrorCode.loginWrongAccountException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_0", "租户ID不能为空: ", new Object[0]) + tenantId});
        }

        // The cached list is returned as it is. removeAccounts puts a new list in its place, so a
        // holder keeps the list it was given.
        List<Account> cachedAccounts = datacenerMap.get(tenantId);
        if (Objects.nonNull(cachedAccounts)) {
            return cachedAccounts;
        }

        // A null result from MC is returned without being cached, so every later call asks MC
        // again until it yields a list.
        List<Account> newAccounts = getAllAccountListInner(tenantId);
        if (Objects.isNull(newAccounts)) {
            return null;
        }

        // Two threads that miss together both load from MC. putIfAbsent keeps the list stored
        // first, and both threads return that same list.
        List<Account> existAccounts = datacenerMap.putIfAbsent(tenantId, newAccounts);
        return Objects.nonNull(existAccounts) ? existAccounts : newAccounts;
    }

    /**
     * MC上取所有账套的所有数据库信息
     */
    private static List<Account> getAllAccountListInner(String tenantId) {
        // The Account objects that MC returns are changed in place. Each account that also has a
        // configured extended account, matched by tenant id and account id, gets that account's
        // database instances merged into its own.
        final List<Account> accountList = LoginMCService.create().getAllAccounts(tenantId);
        ConfiguredDataSource configuredDataSource = ConfiguredDataSources.createConfiguredDataSource();
        // Merging is skipped entirely when MC returns null or when no configured data source
        // exists.
        if (accountList != null && configuredDataSource.hasConfiguredDataSource()) {
            for (Account account : accountList) {
                Account configuredAccount = configuredDataSource.getExtendAccount(tenantId, account.getAccountId());
                if (configuredAccount != null) {
                    mergeConfiguredAccount(account, configuredAccount);
                }
            }
        }
        return accountList;
    }

    /**
     * Per route key, configured instances replace MC instances of the same kind. Example: MC has
     * key k with read-write a and read-only b; the configuration has k with read-write c and d and
     * read-only e. Because a read-write instance is configured, a is removed; because a read-only
     * one is configured, b is removed. Then c is added (d is not) and e is added, so k ends up
     * with c and e.
     */
    private static void mergeConfiguredAccount(Account account, Account configuredAccount) {
        // A configured account with a null or empty instance list leaves the MC account untouched.
        if (configuredAccount.getDBInstanceList() == null || configuredAccount.getDBInstanceList().isEmpty()) {
            return;
        }
        // The groups are new ArrayLists built by expandDBInstance. The removeAll and add calls
        // below change these groups, not the account's own list, until setDBInstanceList stores
        // the result.
        Map<String, List<DBInstance>> instanceMap = expandDBInstance(account);
        Map<String, List<DBInstance>> configuredInstanceMap = expandDBInstance(configuredAccount);
        for (Map.Entry<String, List<DBInstance>> entry : instanceMap.entrySet()) {
            List<DBInstance> configuredDBInstanceList = configuredInstanceMap.get(entry.getKey());
            if (configuredDBInstanceList != null && !configuredDBInstanceList.isEmpty()) {
                List<DBInstance> readwriteList = configuredDBInstanceList.stream().filter(i -> !i.isReadOnly()).collect(Collectors.toList());
                List<DBInstance> readonlyList = configuredDBInstanceList.stream().filter(DBInstance::isReadOnly).collect(Collectors.toList());
                List<DBInstance> source = entry.getValue();
                if (!readwriteList.isEmpty()) {
                    List<DBInstance> removeList = source.stream().filter(i -> !i.isReadOnly()).collect(Collectors.toList());
                    source.removeAll(removeList);
                }
                if (!readonlyList.isEmpty()) {
                    List<DBInstance> removeList = source.stream().filter(DBInstance::isReadOnly).collect(Collectors.toList());
                    source.removeAll(removeList);
                }
                // Only the first configured read-write instance is kept for a route key, even when
                // several are configured. Every configured read-only instance is kept.
                if (!readwriteList.isEmpty()) {
                    source.add(readwriteList.get(0));
                }
                if (!readonlyList.isEmpty()) {
                    source.addAll(readonlyList);
                }
            }
        }
        // Route keys that appear only in the configuration are added with all their configured
        // instances, including every read-write one, since no filtering applies to them.
        for (Map.Entry<String, List<DBInstance>> entry : configuredInstanceMap.entrySet()) {
            if (!instanceMap.containsKey(entry.getKey())) {
                instanceMap.put(entry.getKey(), entry.getValue());
            }
        }
        // The flattened list follows HashMap iteration order over route keys, so the order of
        // instances across keys need not match the order MC gave. Order within a key is kept.
        List<DBInstance> instanceList = new ArrayList<>(128);
        for (List<DBInstance> value : instanceMap.values()) {
            instanceList.addAll(value);
        }
        account.setDBInstanceList(instanceList);
    }

    /**
     * Groups instances by route key and keeps their order within each key. A null route key forms
     * its own group, since HashMap accepts a null key. The account's instance list must be
     * non-null, because its size is read first.
     */
    private static Map<String, List<DBInstance>> expandDBInstance(Account account) {
        HashMap<String, List<DBInstance>> instanceMap = new HashMap<>(account.getDBInstanceList().size());
        for (DBInstance dbInstance : account.getDBInstanceList()) {
            List<DBInstance> list = instanceMap.computeIfAbsent(dbInstance.getRouteKey(), k -> new ArrayList<>());
            list.add(dbInstance);
        }
        return instanceMap;
    }

    /**
     * Does nothing when the tenant has no cached list. Otherwise it passes the id of every account
     * in the cached list to MCDBUtil.removeDataSouce, then drops the accounts named in the event
     * from the cache.
     */
    private static void removeAccounts(TenantListenerInfo tenantListenerInfo) {
        synchronized (Account.class) {
            List<Account> oldList = datacenerMap.get(tenantListenerInfo.getTenantnumber());
            if (oldList != null) {
                for (Account account : oldList) {
                    MCDBUtil.removeDataSouce(account.getAccountId());
                }
                // The removed accounts are left out of a new list that replaces the cached one, so
                // holders of the old list are not changed under them.
                List<Account> newList = new ArrayList<>(oldList);
                // removeAll matches accounts by Account.equals, so only accounts equal to those in
                // the event are dropped.
                newList.removeAll(tenantListenerInfo.getAccountList());
                datacenerMap.put(tenantListenerInfo.getTenantnumber(), newList);

                // A tenant left with no accounts is dropped from the cached tenant list. A copy is
                // edited and then assigned, so a list already handed out is not changed.
                if (newList.size() == 0 && allTenantList != null) {
                    List<TenantInfo> tenantList = new ArrayList<>(allTenantList);
                    for (TenantInfo tenantInfo : tenantList) {
                        if (tenantListenerInfo.getTenantnumber().equals(tenantInfo.getId())) {
                            tenantList.remove(tenantInfo);
                            break;
                        }
                    }
                    allTenantList = tenantList;
                }
            }
        }

    }

    /**
     * The listener info is not read; the whole tenant list of the environment is reloaded from MC.
     */
    private static void updateTenant(TenantListenerInfo tenantListenerInfo) {
        synchronized (Account.class) {
            allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
        }
    }

    /**
     * This replaces the tenant's cached list unconditionally, without the putIfAbsent check. When MC
     * returns no list, the cached one is dropped.
     */
    public static void updateAccountList(String tenantId) {
        // Holding Account.class keeps this replacement from interleaving with removeAccounts and
        // updateTenant, which lock on the same object.
        synchronized (Account.class) {
            List<Account> accountList = getAllAccountListInner(tenantId);
            if (accountList == null) {
                datacenerMap.remove(tenantId);
            } else {
                datacenerMap.put(tenantId, accountList);
            }
        }
    }

    /**
     * 返回唯一匹配的数据中心
     */
    public static Account getSingleAccount(List<Account> accountList, String accountId) {
        // A linear search that returns the first account whose id equals accountId. It returns
        // null for a null list, a null or empty id, or no match.
        Account returnCenter = null;
        if (accountList != null && StringUtils.isNotEmpty(accountId)) {
            for (Account center : accountList) {
                if (accountId.equals(center.getAccountId())) {
                    returnCenter = center;
                    if (logger.isDebugEnabled()) {
                        // The %S conversion upper-cases the whole formatted argument, so the
                        // account text is logged in capitals.
                        logger.debug(String.format("getSingleAccount得到的数据中心为:%S", center.toString()));
                    }
                    break;
                }
            }
        }
        return returnCenter;
    }

    /**
     * 获取租户数据中心信息
     */
    public static Properties getTenantDBInfo(Account currentAccount) {
        // Builds properties for the account's default instance. A KDException passes through
        // unchanged. Any other exception is logged and rethrown as a KDException whose message
        // ends with the cause's message. That includes a NullPointerException from Properties when
        // the user or password is null.
        PermissionManager.check();
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_1", "数据中心数据库获取失败，请联系系统管理员检查数据 。。", new Object[0])});
        }
        Properties dbProperties = null;
        try {
            DBInstance instance = currentAccount.getDefaultDBInstance();
            dbProperties = getPropertiesByDBInstance(instance);
            if (dbProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {Resources.get("bos-dbengine", "AccountUtils_2", "数据中心数据库信息获取报错，请联系系统管理员检查数据 。", new Object[0])});
            }
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_3", "数据中心数据库信息不完整，请联系系统管理员检查数据 。", new Object[0]) + e.getMessage()});
        }
        return dbProperties;
    }

    /**
     * Same flow as getTenantDBInfo, but for the instance with the given route key. Other
     * exceptions are neither logged nor have their message appended to the new KDException.
     */
    public static Properties getTenantDBInfoByRoutekey(final Account currentAccount, String routeKey) {
        PermissionManager.check();
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_1", "数据中心数据库获取失败，请联系系统管理员检查数据 。。", new Object[0])});
        }
        Properties dbProperties = null;
        try {
            DBInstance instance = currentAccount.getDBInstanceByRouteKey(routeKey);
            dbProperties = getPropertiesByDBInstance(instance);
            if (dbProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {Resources.get("bos-dbengine", "AccountUtils_2", "数据中心数据库信息获取报错，请联系系统管理员检查数据 。", new Object[0])});
            }
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.getString("bos-dbengine", "AccountUtils_3", new Object[] {"数据中心数据库信息不完整，请联系系统管理员检查数据 。"})});
        }
        return dbProperties;
    }

    /**
     * Needs a non-null instance with a non-empty dbip; otherwise it throws a KDException. The
     * driver and URL come from the URL creator chosen by the database type in the DBConfig built
     * from the instance. The system property db.url.append, empty by default, is then appended
     * through DataSourceURLCreatorBase.appendURL.
     */
    public static Properties getPropertiesByDBInstance(DBInstance instance) {
        Properties dbProperties = new Properties();
        if (instance != null && !StringUtils.isEmpty(instance.getDbip())) {
            final String user = instance.getDbuser();
            final String password = instance.getDbpassword();
            final DBConfig dbConfig = DBConfig.fromDBInstance(instance, null, null);
            final DataSourceURLCreator dataSourceURLCreator = DatabaseAdaptationFactorys.getFactory()
                .getDataSourceURLCreator(dbConfig.getDBType());
            final String driver = dataSourceURLCreator.getNativeDriverClassName();
            String url = dataSourceURLCreator.createNativeConnectionURL(dbConfig);
            String appendURL = System.getProperty("db.url.append", "");
            url = DataSourceURLCreatorBase.appendURL(url, appendURL);
            putDBInfo(driver, url, user, password, dbProperties);
            return dbProperties;
        }
        throw new KDException(LoginErrorCode.loginBizException,
                new Object[] {Resources.getString("bos-dbengine", "AccountUtils_1", new Object[] {"数据中心数据库获取失败，请联系系统管理员检查数据 。。"})});
    }

    /**
     * The user name goes under both username and user. Properties rejects null values with
     * NullPointerException, so a null driver, URL, user or password fails here.
     */
    private static Properties putDBInfo(String driver, String url, String user, String password, Properties props) {
        props.setProperty("driverClassName", driver);
        props.setProperty("url", url);
        props.setProperty("username", user);
        props.setProperty("password", password);
        props.setProperty("user", user);
        props.setProperty("password", password);
        return props;
    }

    /**
     * 获取accountId对应的数据中心信息。
     */
    public static Account getCorrectAccount(String accountId, String tenantId) throws KDException {
        // Looks in the cached list first. Only on a miss does it reload the tenant's accounts from
        // MC and try again, so an account added after the cache was filled can still be found
        // without a listener event.
        List<Account> accountList = getAllAccounts(tenantId);
        Account currentAccount = getCorrectAccount(accountId, tenantId, accountList);
        if (currentAccount == null) {
            accountList = getForceReloadAllAccounts(tenantId);
            currentAccount = getCorrectAccount(accountId, tenantId, accountList);
        }
        if (currentAccount == null) {
            // When nothing matches, the error depends on the id. An id that StringUtils.isNumeric
            // rejects after trimming gets a format error that names the id. A numeric id longer
            // than 50 characters gets a format error without it. Anything else, including a null
            // or empty id, gets the wrong-account error.
            if (StringUtils.isNotEmpty(accountId) && !StringUtils.isNumeric(accountId.trim())) {
                String errorMessage = "AccountId format error. accountId=" + accountId;
                throw new KDException(LoginErrorCode.loginBizException, new Object[] {errorMessage});
            } else if (accountId != null && accountId.length() > 50) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[] {"AccountId format error."});
            } else {
                throw new KDException(LoginErrorCode.loginWrongAccountException,
                        new Object[] {Resources.get("bos-dbengine", "AccountUtils_4", "%1$s,%2$s没有得到数据中心数据!@%3$s:%4$s:%5$s",
                                new Object[] {accountId, tenantId, "", "", ""})});
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("得到的数据中心为:%s", currentAccount.toString()));
        }
        return currentAccount;
    }

    /**
     * Given an account id, only an exact id match counts. Without one, the first account whose
     * non-empty doc domain is a prefix of the tenant's domain URL, with its scheme removed, wins.
     * Failing that, the first account flagged default is used, then the first account in the list.
     * It returns null only when the list is null or empty.
     */
    private static Account getCorrectAccount(String accountId, String tenantId, List<Account> accountList) throws KDException {
        Account currentAccount;
        if (StringUtils.isNotEmpty(accountId)) {
            currentAccount = AccountUtils.getSingleAccount(accountList, accountId);
        } else {
            String url = removeHttpFromURL(getDomainUrl(tenantId));
            if (accountList != null && StringUtils.isNotEmpty(url)) {
                for (Account account : accountList) {
                    if (StringUtils.isNotEmpty(account.getDocDomain()) && url.startsWith(account.getDocDomain())) {
                        return account;
                    }
                }
            }
            currentAccount = AccountUtils.getDefaultAccount(accountList);
            if (currentAccount == null) {
                currentAccount = AccountUtils.getFirstAccount(accountList);
            }
        }
        return currentAccount;
    }

    /**
     * Reloads the cache through updateAccountList and then reads it back. If MC now returns null,
     * the entry has been removed, and getAllAccounts asks MC once more.
     */
    private static List<Account> getForceReloadAllAccounts(String tenantId) {
        if ((tenantId != null) && (tenantId.trim().length() != 0)) {
            AccountUtils.updateAccountList(tenantId);
            return AccountUtils.getAllAccounts(tenantId);
        } else {
            throw new IllegalArgumentException("TenantId can not be null or empty.");
        }
    }

    private static String removeHttpFromURL(String url) {
        String returnValue = url;
        if (StringUtils.isNotEmpty(url)) {
            if (url.trim().toLowerCase().startsWith("http://")) {
                returnValue = url.substring(7, url.trim().length());
            } else if (url.trim().toLowerCase().startsWith("https://")) {
                returnValue = url.substring(8, url.trim().length());
            }
        }
        return returnValue;
    }

    /**
     * Fetches the default URL service when the field is null, stores it for later calls, then asks
     * it for the tenant's domain context URL.
     */
    private static String getDomainUrl(String tenantId) {
        String url = "";
        if (urlService == null) {
            urlService = DcUrlServiceManager.getDefaultService();
            url = urlService.getDomainContexUrl(tenantId);
        } else {
            url = urlService.getDomainContexUrl(tenantId);
        }
        return url;
    }

    /**
     * Searches the accounts of every tenant in the environment, so a call can load and cache the
     * lists of tenants not yet cached. The first account with that id wins. A blank id or no match
     * throws a KDException.
     */
    public static Account getAccountById(String accountId) {
        PermissionManager.check();
        if (Objects.isNull(accountId) || accountId.trim().isEmpty()) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_5", "accountId=%s，数据中心非法操作!", new Object[] {""})});
        }
        Account currentAccount = null;
        List<Account> tList = getAllAccountsOfCurrentEnv();
        if (tList != null) {
            for (Account account : tList) {
                if (account.getAccountId().equals(accountId)) {
                    currentAccount = account;
                    break;
                }
            }
        }
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_5", "accountId=%s，数据中心非法操作!", new Object[] {accountId})});
        }
        return currentAccount;
    }

    /**
     * Concatenates the tenants' lists in tenant order; a tenant whose list is null adds nothing.
     * It throws through getAllTenantsByCurrentEnv when the environment has no tenants.
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        PermissionManager.check();
        List<TenantInfo> tenantList = getAllTenantsByCurrentEnv();
        List<Account> allList = new ArrayList<Account>();
        if (tenantList != null) {
            for (TenantInfo tenantInfo : tenantList) {
                List<Account> accountList = AccountUtils.getAllAccounts(tenantInfo.getId());
                if (accountList != null) {
                    allList.addAll(accountList);
                }
            }
        }
        return allList;
    }

    /**
     * @Description 当前环境的租户列表
     * @return List<TenantInfo>
     */
    public static synchronized List<TenantInfo> getAllTenantsByCurrentEnv() {
        // Loads from MC only when the cache is null or empty, so an empty result is never kept and
        // each later call retries before throwing. The cached list itself is returned to callers.
        PermissionManager.check();
        if (allTenantList == null || allTenantList.isEmpty()) {
            allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
            if (allTenantList == null || allTenantList.isEmpty()) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {Resources.getString("bos-dbengine", "AccountUtils_6", new Object[] {"当前环境没有可用的租户!"})});
            }
        }
        return allTenantList;
    }

    /**
     * Tries the cached tenant list first. On a miss it reloads the list from MC once and tries
     * again, then throws a KDException.
     */
    public static TenantInfo getTenantByid(String tenantId) {
        PermissionManager.check();
        TenantInfo tenantInfo = getTenantByidFromAllTenants(tenantId);
        if (tenantInfo != null)
            return tenantInfo;
        synchronized (AccountUtils.class) {
            allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
        }
        tenantInfo = getTenantByidFromAllTenants(tenantId);
        if (tenantInfo != null)
            return tenantInfo;
        throw new KDException(LoginErrorCode.loginBizException,
                new Object[] {Resources.get("bos-dbengine", "AccountUtils_7", "tenantId非法操作!", new Object[0])});
    }

    /**
     * Iterating getAllTenantsByCurrentEnv refills an empty cache, and throws instead of returning
     * null when the environment has no tenants.
     */
    private static TenantInfo getTenantByidFromAllTenants(String tenantId) {
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv())
            if (tenantInfo.getId().equals(tenantId))
                return tenantInfo;
        return null;
    }

    /**
     * Returns null, not an empty list, for a null or empty eid. Otherwise each tenant with at
     * least one account whose eid equals the argument appears once, in tenant order, and the scan
     * moves to the next tenant after the first match.
     */
    public static List<TenantInfo> getTenantInfoByEid(String eid) {
        PermissionManager.check();
        List<TenantInfo> returnList = new ArrayList<TenantInfo>();
        if (StringUtils.isEmpty(eid))
            return null;
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = AccountUtils.getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list) {
                    if (eid.equals(account.getEid()))
                    {
                        if (!returnList.contains(tenantInfo))
                            returnList.add(tenantInfo);
                        break;
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Eids are compared as decimal strings. For example, Long 123 matches an account eid of "123"
     * but not "0123". The eids list must be non-null when any tenant has accounts.
     */
    public static List<TenantInfo> getTenantInfoByEids(List<Long> eids) {
        PermissionManager.check();
        List<TenantInfo> returnList = new ArrayList<TenantInfo>();
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = AccountUtils.getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list) {
                    // The break leaves only the eid loop; a tenant already in the result is not
                    // added again, as in getTenantInfoByEid.
                    for (long eid : eids) {
                        if (String.valueOf(eid).equals(account.getEid()))
                        {
                            if (!returnList.contains(tenantInfo))
                                returnList.add(tenantInfo);
                            break;
                        }
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Scans tenants, and the accounts within each, in order and returns the first account with an
     * equal eid. It returns null for an empty eid and throws a KDException when nothing matches.
     */
    public static Account getAccountByEid(String eid) {
        PermissionManager.check();
        if (StringUtils.isEmpty(eid))
            return null;
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = AccountUtils.getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list)
                    if (eid.equals(account.getEid()))
                        return account;
            }
        }
        throw new KDException(LoginErrorCode.loginBizException,
                new Object[] {Resources.get("bos-dbengine", "AccountUtils_8", "%s非法操作!", new Object[] {eid})});
    }

    /**
     * 取列表中的第一个数据中心，列表为空时返回null
     */
    private static Account getFirstAccount(List<Account> accountList) {
        return accountList != null && !accountList.isEmpty() ? accountList.get(0) : null;
    }

    /**
     * 查找默认数据中心
     */
    private static Account getDefaultAccount(List<Account> accountList) {
        // Returns the first account flagged default, or null when the list is null or no account
        // is flagged.
        Account returnAccount = null;
        if (accountList != null) {
            for (Account account : accountList)
                if (account.isDefault()) {
                    returnAccount = account;
                    break;
                }
        }
        return returnAccount;
    }

    /**
     * After this, the next getAllAccounts or getAllTenantsByCurrentEnv call reloads from MC. The
     * tenant list is cleared in place, so a caller still holding it from getAllTenantsByCurrentEnv
     * sees it empty.
     */
    public static void clearAccountCache() {
        datacenerMap.clear();
        allTenantList.clear();
    }

    /**
     * Finds the account by id in the tenant's list and throws a KDException when it is absent.
     * Each database instance is mapped through DBTypeAdaptationConvertUtil into a set, so
     * instances of the same type count once. An account with a null instance list gives an empty
     * set.
     */
    public static Set<DBType> getAccountDBTypes(String tenantId, String accountId) {
        PermissionManager.check();
        List<Account> accountList = getAllAccounts(tenantId);
        Account specifiedAccount = null;
        if (accountList != null) {
            specifiedAccount =
                    accountList.stream().filter(account -> account.getAccountId().equals(accountId)).findFirst().orElse(null);
        }
        if (Objects.isNull(specifiedAccount)) {
            throw new KDException(BosErrorCode.bOS,
                    new Object[] {Resources.get("bos-dbengine", "AccountUtils_9", "tenantId=%1$s，accountId=%2$s，account not exist!",
                            new Object[] {tenantId, accountId})});
        }
        if (specifiedAccount.getDBInstanceList() != null) {
            return specifiedAccount.getDBInstanceList().stream().map(
                    dbInstance -> DBTypeAdaptationConvertUtil.convertTypeInstanceToDB(dbInstance, tenantId, accountId))
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

}
