/*
 * The database types; DBTypeAdaptationConvertUtil matches instance type names to these constant
 * names with case ignored.
 */
package kd.bos.db;

public enum DBType {
    MySQL, PostgreSQL, Greenplum, HANA, KingBase, Gbase, Vastbase, GaussDB, GaussDB_Oracle
}
