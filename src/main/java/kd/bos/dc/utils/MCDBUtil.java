/*
 * Keeps one DBCP connection pool per account id in a static map shared by all threads.
 * initalDataSource builds a pool from JDBC properties and swaps it in, closing any earlier pool
 * for the same account. getDataSource only looks up, and it returns null when no pool was
 * registered. removeDataSouce drops the pool and closes it. Close failures are logged and not
 * thrown, so replacing or removing a pool never fails because the old one would not close.
 */
package kd.bos.dc.utils;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import kd.bos.dc.api.model.Account;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pooled data sources of the accounts, kept under the account id.
 */
public class MCDBUtil {

    private static final Logger logger = LoggerFactory.getLogger(MCDBUtil.class);

    /**
     * ConcurrentHashMap makes put and remove atomic per key, so a pool handed back by either is
     * already out of the map when close runs.
     */
    private static final Map<String, BasicDataSource> dataSources = new ConcurrentHashMap<>();

    /**
     * Builds a pool from the native JDBC properties (driverClassName, url, username, password),
     * closing the one that it replaces.
     */
    public static DataSource initalDataSource(Account account, Properties properties) {
        try {
            BasicDataSource dataSource = BasicDataSourceFactory.createDataSource(properties);
            // put returns the pool this account had before, or null on the first registration,
            // which close ignores.
            close(dataSources.put(account.getAccountId(), dataSource));
            return dataSource;
        } catch (Exception e) {
            // Any failure to build the pool, such as a bad property, becomes an unchecked
            // IllegalStateException, and the map is left as it was because put has not run.
            throw new IllegalStateException(e);
        }
    }

    public static DataSource getDataSource(String accountId) {
        return dataSources.get(accountId);
    }

    public static void removeDataSouce(String accountId) {
        close(dataSources.remove(accountId));
    }

    private static void close(BasicDataSource dataSource) {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (SQLException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }
}
