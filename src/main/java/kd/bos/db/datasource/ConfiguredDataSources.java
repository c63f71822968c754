/*
 * Each call builds a new ConfiguredDataSource, so the setting is read again every time.
 */
package kd.bos.db.datasource;

public class ConfiguredDataSources {

    public static ConfiguredDataSource createConfiguredDataSource() {
        return new ConfiguredDataSource();
    }
}
