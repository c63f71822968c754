/*
 * Fixed connection details of one database, plus a params map and default properties that callers
 * change through the live objects the getters return. readOnly decides whether Account's lookups
 * and SplittingReadConfig keep the instance.
 */
package kd.bos.dc.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One database of an account's route.
 */
public class DBInstance {

    private final String routeKey;
    private final String dbType;
    private final String dbip;
    /**
     * The port is kept as text; InitCustomDataSource parses it with Integer.parseInt.
     */
    private final String dbport;
    // 数据库名称
    private final String dbInstance;
    // 模式(schema)
    private final String dbSchema;
    private final String dbuser;
    private final String dbpassword;
    private final boolean readOnly;
    /**
     * DataSourceInfo fills it from the twelfth field of a setting entry.
     */
    private final int loadFactor;
    /**
     * Nothing in this class assigns these two, so they stay false and null.
     */
    private boolean isCluster;
    private String clusterDbUrl;
    private Map<String, String> params = new HashMap<>();
    private Properties defaultProperties = new Properties();

    public DBInstance(String routeKey, String dbType, String dbip, String dbport, String dbInstance, String dbSchema,
            String dbuser, String dbpassword, boolean readOnly, int loadFactor) {
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.dbip = dbip;
        this.dbport = dbport;
        this.dbInstance = dbInstance;
        this.dbSchema = dbSchema;
        this.dbuser = dbuser;
        this.dbpassword = dbpassword;
        this.readOnly = readOnly;
        this.loadFactor = loadFactor;
    }

    public String getRouteKey() {
        return routeKey;
    }

    /**
     * The name of the database type, read by DBTypeAdaptationConvertUtil.
     */
    public String getDbType() {
        return dbType;
    }

    public String getDbip() {
        return dbip;
    }

    public String getDbport() {
        return dbport;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public String getDbuser() {
        return dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public boolean isCluster() {
        return isCluster;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public Map<String, String> getParams() {
        // Returns the map itself, so a caller's puts are seen by everyone holding this instance.
        return params;
    }

    public Properties getDefaultProperties() {
        // Returns the Properties object itself, so changes made through it stay on this instance.
        return defaultProperties;
    }
}
