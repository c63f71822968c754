/*
 * DBConfig holds the settings for one database connection: address, credentials, fixed driver,
 * generated URL, pool sizes, and the tenant, account and route key it belongs to. Instances come
 * from the of factories, from an account's DB instance records through fromDBInstance, or from
 * entries registered with __replaceDataCenter. loadFromDataCenter validates the ids, traces the
 * lookup and goes through findInDataCenter, which keeps a static per-tenant/account/route cache.
 * That cache is cleared on tenant listener events and on every registration. Sharing identities
 * are computed lazily and memoized on the instance.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.Resources;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.db.DBType;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkInternal;

public final class DBConfig {

	public static final String oracle_5236_as_dm = "oracle_5236_as_dm";
	public static final String pg_as_gs = "pg_as_gs";
	public static final String pg_as_gs100 = "pg_as_gs100";
	/**
	 * Global configuration keys that getMCDBInfo reads: the driver class, and a URL that is stored
	 * encoded.
	 */
	private static final String MCDBDriverKey = "mcdbdriver_ksql";
	private static final String MCDBUrlKey = "mcdburl_ksql";
	/**
	 * Entries registered by __replaceDataCenter, checked before an account's DB instances.
	 * Copy-on-write lets lookups iterate a stable snapshot while registration appends.
	 */
	private static final List<DBConfig> replaceDBConfigList = new CopyOnWriteArrayList<>();
	/**
	 * Shared counter: each successful constructor call takes the next value, so the first instance
	 * gets id 1.
	 */
	private static final AtomicInteger idSeq = new AtomicInteger();

	// 数据库名称
	private String schema;
	// 模式(schema)
	private String mode;

	// ip
	private String ip;
	// port
	private int port;
	/**
	 * A copyAs copy gets a fresh id, not the source's.
	 */
	private final int id;

	// driver
	private String driver;
	// url
	private String url;
	// username
	private String user;
	// password
	private String password;

	// dbType
	private DBType dbType;

	// 连接池大小
	private int poolInitialSize = 2;
	/**
	 * Pool defaults: no method in this class reassigns them, so factory-built instances keep these
	 * values and copyAs carries them over.
	 */
	private int poolMaxIdle = 1;
	private int poolMinIdle = 1;
	private int poolMaxActive = 100;
	private int poolMaxWait = 60000;

	// 租户id
	private String tenantId;
	// 数据路由
	private String routeKey;
	// 业务账套id
	private String accountId;
	// 是否只读
	private boolean readOnly;
	// 负载因子
	private int loadFactor = 0;
	/**
	 * 集群标识
	 */
	private boolean isCluster;
	/**
	 * 集群url
	 */
	private String clusterDbUrl;

	/**
	 * The of factories and fromDBInstance store the given map by reference; copyAs gives each copy
	 * its own HashMap.
	 */
	private Map<String, String> params = new HashMap<>();

	/**
	 * copyAs hands the same Properties object to every copy, so a change made through
	 * getDefaultProperties on one copy is seen by the template and all its copies.
	 */
	private Properties defaultProperties = new Properties();
	/**
	 * Both memo fields stay null until first computed; copyAs carries sharingId over but not
	 * dbShardedIdentity.
	 */
	private String sharingId = null;
	private String dbShardedIdentity = null;

	public String getSchema() {
		return schema;
	}

	public String getMode() {
		return mode;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public int getPoolMaxActive() {
		return poolMaxActive;
	}

	public int getPoolInitialSize() {
		return poolInitialSize;
	}

	public int getPoolMaxWait() {
		return poolMaxWait;
	}

	public int getPoolMaxIdle() {
		return poolMaxIdle;
	}

	public int getPoolMinIdle() {
		return poolMinIdle;
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * routeKey去除首尾空白并转为小写，为null时保持null
	 */
	void setRouteKey(final String routeKey) {
		// Example: " Main " becomes "main". This uses the default-locale toLowerCase, while
		// findInDataCenter0 lowercases the requested key with Locale.ENGLISH.
		this.routeKey = routeKey == null ? null : routeKey.trim().toLowerCase();
	}

	/**
	 * 此方法返回的routeKey肯定是小写的
	 */
	public String getRouteKey() {
		return routeKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getLoadFactor() {
		return loadFactor;
	}

	public String getUser() {
		// Credential reads go through the permission check, as getPassword does.
		PermissionManager.check();
		return user;
	}

	void setPassword(final String password) {
		this.password = password;
	}

	public String getPassword() {
		PermissionManager.check();
		return password;
	}

	public String getClusterDbUrl() {
		return clusterDbUrl;
	}

	public boolean isCluster() {
		return isCluster;
	}

	public Properties getDefaultProperties() {
		return defaultProperties;
	}

	/**
	 * 每个实例创建时递增生成的序号
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * 使用什么标识来决定这个数据库是否可以公用
	 *
	 */
	public final String getSharingId() {
		// Delegates to the URL creator for this dbType; the result is cached, so later calls skip
		// the factory.
		if (this.sharingId == null) {
			this.sharingId = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(this.dbType)
					.createShardingId(this);
		}
		return this.sharingId;
	}

	/**
	 * 是什么决定了这个数据库的唯一性
	 */
	private String getDBShardedIdentity() {
		// Requires url, user and, for MySQL, schema to be set; the result is computed once and
		// reused.
		if (this.dbShardedIdentity == null) {
			int p;
			if (this.dbType == DBType.MySQL) {
				p = this.url.indexOf(this.schema);
			} else {
				p = this.url.indexOf('?');
			}

			if (p == -1) {
				this.dbShardedIdentity = this.url.toLowerCase();
			} else {
				this.dbShardedIdentity = this.url.substring(0, p).toLowerCase();
			}
			this.dbShardedIdentity = this.dbShardedIdentity + '#' + this.user.toLowerCase();
		}

		return this.dbShardedIdentity;
	}

	/**
	 * 从数据库的角度来判断是否可以共享
	 */
	public final boolean canSharingDB(final DBConfig dbConfig) {
		// Compares server location plus user only, ignoring pool settings and ownership.
		return this.getDBShardedIdentity().equals(dbConfig.getDBShardedIdentity());
	}

	public boolean canSharing(DBConfig conf) {
		// Compares the ids produced by each side's URL creator.
		return this.getSharingId().equals(conf.getSharingId());
	}

	public DBType getDBType() {
		return dbType;
	}

	public Map<String, String> getParams() {
		return this.params;
	}

	public DBConfig() {
		PermissionManager.check();
		// When security is on, it walks the stack past DBConfig frames to the real caller and
		// rejects customer classes, naming class#method in the message.
		if (KDReflection.isEnableSecurity()) {
			KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[] { DBConfig.class });
			if (KDReflection.isCustomerClass(caller.getCallerClass())) {
				String msg = Resources.get("bos-dbengine", "DBConfig_0", "禁止创建DBConfig: ", new Object[0])
						+ caller.getCallerClass().getName() + '#'
						+ KDReflection.getCallerMethodName(caller.getCallStackDepth());

				throw KDReflection.securityException(msg);
			}
		}

		// Assigned only after the checks pass, so rejected attempts consume no id.
		this.id = idSeq.incrementAndGet();
	}

	@Override
	public String toString() {
		// Example: "3#jdbc:..."; credentials are left out.
		return this.id + "#" + this.url;
	}

	private boolean isTemplate() {
		// A template has neither tenant nor account; findInDataCenter0 copies it for whichever
		// tenant and account asked.
		return this.accountId == null && this.tenantId == null;
	}

	/**
	 * Goes through the constructor, so it gets a new id and the same security checks. Every field
	 * is copied except tenantId and accountId, which take the arguments.
	 */
	DBConfig copyAs(String tenantId, String accountId) {
		DBConfig ret = new DBConfig();
		ret.schema = schema;
		ret.mode = mode;
		ret.ip = ip;
		ret.port = port;
		ret.driver = driver;
		ret.url = url;
		ret.user = user;
		ret.password = password;
		ret.dbType = dbType;
		ret.poolInitialSize = poolInitialSize;
		ret.poolMaxIdle = poolMaxIdle;
		ret.poolMinIdle = poolMinIdle;
		ret.poolMaxActive = poolMaxActive;
		ret.poolMaxWait = poolMaxWait;
		ret.tenantId = tenantId;
		ret.routeKey = this.routeKey;
		ret.accountId = accountId;
		ret.readOnly = readOnly;
		ret.loadFactor = loadFactor;
		ret.isCluster = isCluster;
		ret.clusterDbUrl = clusterDbUrl;
		ret.defaultProperties = this.defaultProperties;
		ret.sharingId = this.sharingId;
		ret.params = new HashMap<>(this.params);
		return ret;
	}

	public static List<DBConfig> loadFromDataCenter(final String tenantId, String routeKey, final String accountId,
			boolean useCache) {
		PermissionManager.check();
		// A null or blank tenantId is rejected before accountId is checked; routeKey is not
		// validated here.
		if (tenantId != null && tenantId.trim().length() != 0) {
			if (accountId != null && accountId.trim().length() != 0) {
				TraceSpan ts = Tracer.create("datasource", "loadFromDataCenter");
				Throwable error = null;

				List<DBConfig> result;
				try {
					ts.addTag("tenantId", tenantId);
					ts.addTag("routeKey", routeKey);
					ts.addTag("accountId", accountId);
					result = findInDataCenter(tenantId, routeKey, accountId, useCache);
				} catch (Throwable e) {
					error = e;
					throw e;
				} finally {
					// If the lookup failed, a failure while closing the span is attached as
					// suppressed, so the original error still propagates.
					if (ts != null) {
						if (error != null) {
							try {
								ts.close();
							} catch (Throwable closeError) {
								error.addSuppressed(closeError);
							}
						} else {
							ts.close();
						}
					}

				}

				return result;
			} else {
				throw new IllegalArgumentException(
						Resources.get("bos-dbengine", "DBConfig_2", "accountId不能为空。", new Object[0]));
			}
		} else {
			throw new IllegalArgumentException(
					Resources.get("bos-dbengine", "DBConfig_1", "租户id不能为空。", new Object[0]));
		}
	}

	// 账套缓存，租户发生变更，账套缓存失效
	private static Map<String, List<DBConfig>> accountCacheMap = new ConcurrentHashMap<>();
	static {
		// Any account add, account removal or tenant change empties the whole cache, not just the
		// affected tenant's entries. The next cached lookup reloads.
		TenantListenerManager.addTenantListener(new TenantListener() {

			@Override
			public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
				// 当前租户若添加账套，当前账套需要立刻生效
				accountCacheMap.clear();
			}

			@Override
			public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
				// 当前租户若移除账套，移除账套的账套数据需要立刻失效
				accountCacheMap.clear();
			}

			@Override
			public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
				// 租户若添加或移除系统，则租户的账套信息都需要重新加载
				accountCacheMap.clear();
			}
		});
		// 自定义数据源随本类加载而注册
		InitCustomDataSource.init();
	}

	private static Account loadAccount(final String tenantId, final String accountId) {
		TraceSpan ts = Tracer.create("datasource", "loadAccount");
		Throwable error = null;

		try {
			// The returned account must carry the requested id; a mismatch is raised as a
			// RuntimeException.
			Account ac = AccountUtils.getCorrectAccount(accountId, tenantId);

			if (!accountId.equals(ac.getAccountId())) {
				String msg = Resources.get("bos-dbengine", "DBConfig_3",
						"AccountID不匹配：查询=%1$s，返回=%2$s",
						new Object[] { accountId, ac.getAccountId() });
				throw new RuntimeException(msg);
			} else {
				// The account goes through SplittingReadConfig.turnAccount before it is returned.
				SplittingReadConfig.turnAccount(ac);
				return ac;
			}
		} catch (Throwable e) {
			error = e;
			throw e;
		} finally {
			if (ts != null) {
				if (error != null) {
					try {
						ts.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					ts.close();
				}
			}

		}
	}

	private static List<DBConfig> findInDataCenter(String tenantId, String routeKey, String accountId,
			boolean useCache) {
		// Example: ("T1", "A1", "Main") gives the key "t1#a1#main".
		String cacheKey = (tenantId + '#' + accountId + '#' + routeKey).toLowerCase();
		if (useCache) {
			// The get and put are separate steps, so concurrent misses may each load, and the last
			// put stays.
			List<DBConfig> ret = accountCacheMap.get(cacheKey);
			if (ret == null) {
				ret = findInDataCenter0(tenantId, routeKey, accountId);
				accountCacheMap.put(cacheKey, ret);
			}
			// Callers get their own list and may change it without touching the cache; the
			// DBConfig elements are still shared.
			return new ArrayList<DBConfig>(ret);
		} else {
			// Neither reads nor fills the cache.
			return findInDataCenter0(tenantId, routeKey, accountId);
		}
	}

	private static List<DBConfig> findInDataCenter0(String tenantId, String routeKey, String accountId) {
		// The account is loaded and its id checked even when replacement entries end up answering.
		Account ac = loadAccount(tenantId, accountId);
		List<DBConfig> ret = new ArrayList<>(8);
		String lrouteKey = routeKey.toLowerCase(Locale.ENGLISH);

		if (!replaceDBConfigList.isEmpty()) {
			for (DBConfig config : replaceDBConfigList) {
				// A replacement key of "*" matches every route. Otherwise the trimmed key, already
				// lowercased by setRouteKey, must equal the requested one.
				String curRouteKey = config.getRouteKey() == null ? "" : config.getRouteKey().trim();
				// 不匹配路由key，跳过
				if (!"*".equals(curRouteKey) && !lrouteKey.equals(curRouteKey)) {
					continue;
				}
				// 如果是模板，则进行复制
				if (config.isTemplate()) {
					config = config.copyAs(tenantId, accountId);
				} else if (!tenantId.equals(config.getTenantId()) || (!accountId.equals(config.getAccountId()))) {
					continue;
				}
				ret.add(config);
			}
			// 所有replaceDBConfigList的配置都会忽略db表中的对应配置,也不支持他们之间的混合注册。
			if (!ret.isEmpty()) {
				return ret;
			}
		}

		// Route keys are compared trimmed and lowercased; a null key counts as "", and "*" is not
		// a wildcard here.
		for (DBInstance db : ac.getDBInstanceList()) {
			String curRouteKey = db.getRouteKey() == null ? "" : db.getRouteKey().trim();
			// 不匹配路由key，跳过
			if (!lrouteKey.equals(curRouteKey.toLowerCase(Locale.ENGLISH))) {
				continue;
			}

			DBConfig dbc = fromDBInstance(db, tenantId, accountId);

			ret.add(dbc);
		}
		return ret;
	}

	/**
	 * Builds a config from one DB instance record. A non-numeric port fails in Integer.parseInt.
	 */
	@SdkInternal
	public static DBConfig fromDBInstance(DBInstance db, String tenantId, String accountId) {
		DBConfig dbc = new DBConfig();

		// 是否只读
		dbc.readOnly = db.isReadOnly();
		// 路由key
		dbc.setRouteKey((db.getRouteKey() == null ? "" : db.getRouteKey().trim()).toLowerCase());
		// 账套ID
		dbc.accountId = accountId;
		// 租户ID
		dbc.tenantId = tenantId;
		// 负载因子
		dbc.loadFactor = db.getLoadFactor();
		// 用户
		dbc.user = db.getDbuser();
		// 密码
		dbc.password = db.getDbpassword();
		// 数据库名称
		dbc.schema = db.getDBInsatnce();
		// IP
		dbc.ip = db.getDbip();
		// 端口
		dbc.port = Integer.parseInt(db.getDbport());
		// driver
		dbc.driver = "kd.bos.ksql.shell.Driver";

		// 是否是集群
		dbc.isCluster = db.isCluster();
		// 集群url
		dbc.clusterDbUrl = db.getClusterDbUrl();

		dbc.dbType = DBTypeAdaptationConvertUtil.convertTypeInstanceToDB(db, tenantId, accountId);

		// Only these types take the record's schema as mode; for the others mode stays null.
		if (dbc.dbType == DBType.Greenplum || dbc.dbType == DBType.HANA || dbc.dbType == DBType.PostgreSQL
				|| dbc.dbType == DBType.KingBase || dbc.dbType == DBType.Gbase || dbc.dbType == DBType.Vastbase
				|| dbc.dbType == DBType.GaussDB || dbc.dbType == DBType.GaussDB_Oracle) {
			dbc.mode = db.getDbSchema();
		}
		dbc.params = db.getParams();
		// The URL is built last, after every field the creator may read from dbc has been set.
		dbc.url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType())
				.createKsqlConnectionURL(dbc);
		// The record's properties are copied into this instance's own Properties.
		dbc.defaultProperties.putAll(db.getDefaultProperties());
		return dbc;
	}

	private static DBConfig getMCDBInfo() {
		PermissionManager.check();
		DBConfig dbInfo = new DBConfig();
		dbInfo.driver = ConfigurationFactory.getGlobalConfiguration().getProperty(MCDBDriverKey);
		String url = ConfigurationFactory.getGlobalConfiguration().getProperty(MCDBUrlKey);
		// Only driver and URL are filled; no user or password is set on this instance.
		dbInfo.url = Encrypters.decode(url);
		return dbInfo;
	}

	public static Connection getMCConnection() throws Exception {
		PermissionManager.check();
		DBConfig mcDBInfo = DBConfig.getMCDBInfo();
		// Loading the driver class first lets DriverManager find it. The caller owns the returned
		// connection and must close it.
		Class.forName(mcDBInfo.driver);
		return DriverManager.getConnection(mcDBInfo.url);
	}

	/**
	 * Delegates with isCluster false and no cluster URL.
	 */
	static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
			String db, String schema, String user, String pwd, Properties dataSourceProperties, int loadFactor,
			boolean readOnly) {
		return of(tenantId, accountId, routeKey, dbType, ip, port, db, schema, user, pwd, dataSourceProperties,
				loadFactor, readOnly, false, null);
	}

	/**
	 * 不指定schema创建数据源
	 */
	static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
			String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
		// Same defaults as above, with mode left null.
		return of(tenantId, accountId, routeKey, dbType, ip, port, db, null, user, pwd, dataSourceProperties,
				loadFactor, readOnly, false, null);
	}

	static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
			String db, String schema, String user, String pwd, Properties dataSourceProperties, int loadFactor,
			boolean readOnly, boolean isCluster, String clusterDbUrl) {

		// Fills params with an empty map.
		return of(tenantId, accountId, routeKey, dbType, ip, port, db, schema, user, pwd, dataSourceProperties,
				loadFactor, readOnly, isCluster, clusterDbUrl, Collections.<String, String>emptyMap());
	}

	static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
			String db, String schema, String user, String pwd, Properties dataSourceProperties, int loadFactor,
			boolean readOnly, boolean isCluster, String clusterDbUrl, Map<String, String> params) {
		DBConfig dbc = new DBConfig();

		// 路由key
		dbc.setRouteKey(routeKey);
		// 账套ID
		dbc.accountId = accountId;
		// 租户ID
		dbc.tenantId = tenantId;
		// 用户
		dbc.user = user;
		// 密码
		dbc.password = pwd;
		// 数据库名称
		dbc.schema = db;
		dbc.mode = schema;
		// IP
		dbc.ip = ip;
		// 端口
		dbc.port = port;
		// driver
		dbc.driver = "kd.bos.ksql.shell.Driver";
		dbc.dbType = dbType;

		// 负载因子
		dbc.loadFactor = loadFactor;
		// 是否只读
		dbc.readOnly = readOnly;

		// 是否是集群
		dbc.isCluster = isCluster;
		// 集群url
		dbc.clusterDbUrl = clusterDbUrl;

		dbc.params = params;

		dbc.url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType())
				.createKsqlConnectionURL(dbc);

		// Null properties are allowed and leave the defaults empty.
		if (dataSourceProperties != null) {
			dbc.defaultProperties.putAll(dataSourceProperties);
		}

		return dbc;
	}

	/**
	 * @param dbType
	 *            数据源类型
	 * @param ip
	 *            数据库IP
	 * @param port
	 *            数据库端口
	 * @param db
	 *            数据库名称
	 * @param isCluster
	 *            数据库是否集群
	 * @param clusterDbUrl
	 *            集群url
	 * @param user
	 *            用户ID
	 * @param pwd
	 *            密码
	 * @return DBConfig
	 */
	public static DBConfig of(DBType dbType, String ip, int port, String db, String schema, boolean isCluster,
			String clusterDbUrl, String user, String pwd) {
		// Same as the seven-argument of, plus credentials.
		DBConfig dbc = of(dbType, ip, port, db, schema, isCluster, clusterDbUrl);
		dbc.user = user;
		dbc.password = pwd;
		return dbc;
	}

	public static DBConfig of(DBType dbType, String ip, int port, String db, String schema, boolean isCluster,
			String clusterDbUrl) {
		// Builds only the address part: driver, url, credentials and ownership stay null, and
		// loadFactor is 1 rather than the field default of 0.
		DBConfig dbc = new DBConfig();

		// 负载因子
		dbc.loadFactor = 1;
		// 是否只读
		dbc.readOnly = false;
		// 数据库
		dbc.schema = db;
		dbc.mode = schema;
		// 数据库IP
		dbc.ip = ip;
		// 数据库端口
		dbc.port = port;
		// 数据库类型
		dbc.dbType = dbType;
		// 是否集群
		dbc.isCluster = isCluster;
		// 集群url
		dbc.clusterDbUrl = clusterDbUrl;
		return dbc;
	}

	static void __replaceDataCenter(final List<DBConfig> list) {
		// The stack walk skips DataSourceInfo and InitCustomDataSource frames, so their callers
		// are the ones checked.
		if (KDReflection.isEnableSecurity()) {
			KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[] { DataSourceInfo.class, InitCustomDataSource.class});
			if (KDReflection.isCustomerClass(caller.getCallerClass())) {
				String msg = Resources.get("bos-dbengine", "DBConfig_6", "禁止自定义数据源: ", new Object[0])
						+ caller.getCallerClass().getName() + '#'
						+ KDReflection.getCallerMethodName(caller.getCallStackDepth());

				throw KDReflection.securityException(msg);
			}
		}

		// Append-only: nothing here removes or replaces earlier registrations, and duplicates are
		// kept.
		replaceDBConfigList.addAll(list);
		// Cached lookups are dropped so that the new entries take effect at once.
		accountCacheMap.clear();
	}

}
