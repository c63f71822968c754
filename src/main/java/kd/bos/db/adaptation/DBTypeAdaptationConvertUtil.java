/*
 * Maps a DB instance's type name onto a DBType, and fails with a KDException naming the tenant,
 * account and type when no constant matches.
 */
package kd.bos.db.adaptation;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DBTypeAdaptationConvertUtil {

    /**
     * The DBType that the instance's type name names, case ignored.
     */
    public static DBType convertTypeInstanceToDB(DBInstance instance, String tenantId, String accountId) {
        // Scans the constants in order; a null type name matches none of them and so ends in the
        // exception.
        for (DBType dbType : DBType.values()) {
            if (dbType.name().equalsIgnoreCase(instance.getDbType())) {
                return dbType;
            }
        }
        // Resources.get fills the positional placeholders in argument order: tenant, account, then
        // type.
        throw new KDException(BosErrorCode.bOS, Resources.get("bos-dbengine", "DBTypeAdaptationConvertUtil_0",
                "tenantId=%1$s，accountId=%2$s，unknown database type: %3$s", tenantId, accountId, instance.getDbType()));
    }
}
