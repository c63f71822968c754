/*
 * Keeps one eagerly built, read-only map from each DBType to the URL creator for that type, which
 * knows its native URL format, driver class and schema parameter. Callers reach it through
 * getFactory.
 */
package kd.bos.db.adaptation;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorBase;

public class DatabaseAdaptationFactorys {

    private static final DatabaseAdaptationFactorys factory = new DatabaseAdaptationFactorys();

    /**
     * EnumMap.get returns null for a type that was not put and for a null key, though every
     * current constant is put below.
     */
    private final Map<DBType, DataSourceURLCreator> urlCreators = new EnumMap<>(DBType.class);

    private DatabaseAdaptationFactorys() {
        // Each of these instances serves two types, so both types of a pair build the same native
        // URL and driver name; only the ksql URL differs, since it uses the DBConfig's own type.
        DataSourceURLCreator postgreSQL = new DataSourceURLCreatorBase("jdbc:postgresql://%s:%d/%s", "org.postgresql.Driver", "currentSchema");
        DataSourceURLCreator gaussDB = new DataSourceURLCreatorBase("jdbc:gaussdb://%s:%d/%s", "com.huawei.gaussdb.jdbc.Driver", "currentSchema");
        // A null mode parameter means the DBConfig's mode is never added to this type's URLs.
        urlCreators.put(DBType.MySQL, new DataSourceURLCreatorBase("jdbc:mysql://%s:%d/%s", "com.mysql.cj.jdbc.Driver", null));
        urlCreators.put(DBType.PostgreSQL, postgreSQL);
        urlCreators.put(DBType.Greenplum, postgreSQL);
        // This format already contains '?', so appendURL joins the mode and any params with '&'.
        urlCreators.put(DBType.HANA, new DataSourceURLCreatorBase("jdbc:sap://%s:%d/?databaseName=%s", "com.sap.db.jdbc.Driver", "currentschema"));
        urlCreators.put(DBType.KingBase, new DataSourceURLCreatorBase("jdbc:kingbase8://%s:%d/%s", "com.kingbase8.Driver", "currentSchema"));
        urlCreators.put(DBType.Gbase, new DataSourceURLCreatorBase("jdbc:gbase8c://%s:%d/%s", "cn.gbase8c.Driver", "currentSchema"));
        urlCreators.put(DBType.Vastbase, new DataSourceURLCreatorBase("jdbc:vastbase://%s:%d/%s", "cn.com.vastbase.Driver", "currentSchema"));
        urlCreators.put(DBType.GaussDB, gaussDB);
        urlCreators.put(DBType.GaussDB_Oracle, gaussDB);
    }

    public static DatabaseAdaptationFactorys getFactory() {
        return factory;
    }

    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        return urlCreators.get(dbType);
    }
}
