/*
 * Builds unique table names from the type and a random UUID with its dashes removed.
 */
package kd.bos.db.pktemptable.utils;

import java.util.UUID;

import kd.bos.db.pktemptable.PKTempTableType;

public class PKTempTableNameUtils {

    /**
     * A fresh lower-case name that tells the type, such as tmp_pk_long_0f6d...
     */
    public static String randomName(PKTempTableType type) {
        // STRING, for example, gives "tmp_pk_string_" followed by 32 hex digits, 46 characters in
        // all.
        return "tmp_pk_" + type.name().toLowerCase() + '_' + UUID.randomUUID().toString().replace("-", "");
    }
}
