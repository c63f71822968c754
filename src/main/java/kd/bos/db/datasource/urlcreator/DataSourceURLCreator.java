/*
 * Builds, from a DBConfig, the connection URLs, driver name and sharding id of one database type;
 * DatabaseAdaptationFactorys picks the implementation for each DBType.
 */
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.datasource.DBConfig;

public interface DataSourceURLCreator {

    /**
     * The URL for the driver kd.bos.ksql.shell.Driver.
     */
    String createKsqlConnectionURL(DBConfig dbc);

    /**
     * The vendor's JDBC URL.
     */
    String createNativeConnectionURL(DBConfig dbc);

    String getNativeDriverClassName();

    /**
     * Names the server and the database.
     */
    String createShardingId(DBConfig dbc);
}
