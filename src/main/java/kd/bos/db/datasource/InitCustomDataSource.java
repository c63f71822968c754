/*
 * Reads the custom setting, turns each entry into a DBConfig and passes the whole list to DBConfig
 * in a single call.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.dc.api.model.DBInstance;

/**
 * Registers the custom data sources of the setting db.custom.datasources, which replace the data
 * center's instances of their route.
 */
public final class InitCustomDataSource {

    public static void init() {
        List<DBConfig> list = new ArrayList<>();
        for (DataSourceInfo info : DataSourceInfo.load("db.custom.datasources")) {
            DBInstance db = info.instance;
            // An unknown type name throws here, before the list is passed on, so then no entry is
            // registered.
            list.add(DBConfig.of(info.tenantId, info.accountId, db.getRouteKey(),
                    DBTypeAdaptationConvertUtil.convertTypeInstanceToDB(db, info.tenantId, info.accountId), db.getDbip(),
                    Integer.parseInt(db.getDbport()), db.getDBInsatnce(), db.getDbSchema(), db.getDbuser(),
                    db.getDbpassword(), null, db.getLoadFactor(), db.isReadOnly()));
        }
        // This runs even when the setting is empty, and then passes an empty list.
        DBConfig.__replaceDataCenter(list);
    }
}
