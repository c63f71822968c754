/*
 * Turns a setting string into entries by splitting it on ';' and then on ',', and builds a
 * DBInstance from the fields of each entry.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.util.StringUtils;

/**
 * A data source given in the settings. A setting holds entries separated by ';', each of twelve
 * fields separated by ',':
 * tenantId,accountId,routeKey,dbType,ip,port,database,schema,user,password,readOnly,loadFactor.
 * An empty tenant or account id is left null.
 */
final class DataSourceInfo {

    final String tenantId;
    final String accountId;
    final DBInstance instance;

    private DataSourceInfo(String[] fields) {
        this.tenantId = StringUtils.isEmpty(fields[0]) ? null : fields[0];
        this.accountId = StringUtils.isEmpty(fields[1]) ? null : fields[1];
        // Fewer than twelve fields throws ArrayIndexOutOfBoundsException. readOnly is true only
        // for "true" in any case, and a non-numeric loadFactor throws NumberFormatException.
        // Fields are not trimmed, so "a, b" keeps the space.
        this.instance = new DBInstance(fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8],
                fields[9], Boolean.parseBoolean(fields[10]), Integer.parseInt(fields[11]));
    }

    static List<DataSourceInfo> load(String settingKey) {
        List<DataSourceInfo> list = new ArrayList<>();
        // An unset setting becomes "" and gives an empty list.
        String setting = ConfigurationFactory.getGlobalConfiguration().getProperty(settingKey, "");
        for (String entry : setting.split(";")) {
            if (!entry.trim().isEmpty()) {
                // The -1 limit keeps trailing empty fields: "x,y,," splits into x, y, "", ""
                // instead of just x and y.
                list.add(new DataSourceInfo(entry.trim().split(",", -1)));
            }
        }
        return list;
    }
}
