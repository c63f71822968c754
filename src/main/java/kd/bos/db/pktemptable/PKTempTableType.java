/*
 * The key types of temp tables; PKTempTableOperator uses the column type for fid, and
 * PKTempTableNameUtils puts the lower-cased name into table names.
 */
package kd.bos.db.pktemptable;

/**
 * The key types of the PK temp tables, each with its column type.
 */
public enum PKTempTableType {
    LONG("bigint"), STRING("varchar(64)");

    private final String columnType;

    PKTempTableType(String columnType) {
        this.columnType = columnType;
    }

    public String getColumnType() {
        return columnType;
    }
}
