/*
 * Reads each setting from the System property "pktemptable." plus its key on every call and falls
 * back to a default; nothing is cached here, but callers may keep what they read.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.config.client.ConfigurationFactory;

/**
 * The settings of the PK temp tables, read at each call.
 */
public class PKTempTableConfig {

    private static String get(String key, String defaultValue) {
        return ConfigurationFactory.getGlobalConfiguration().getProperty("pktemptable." + key, defaultValue);
    }

    public static int getTableUseTimeoutMinute() {
        // A non-numeric value throws NumberFormatException, as in every int getter here.
        return Integer.parseInt(get("useTimeoutMinute", "30"));
    }

    public static int getTableClearTimeoutMinute() {
        return Integer.parseInt(get("clearTimeoutMinute", "60"));
    }

    public static boolean isReuse() {
        // The boolean getters are true only for "true" in any case, so a misspelt value turns
        // reuse off, and logRunTimeException off as well.
        return Boolean.parseBoolean(get("reuse", "true"));
    }

    public static boolean isAlwaysValid() {
        return Boolean.parseBoolean(get("alwaysValid", "false"));
    }

    public static boolean isLogReleaseStack() {
        return Boolean.parseBoolean(get("logReleaseStack", "false"));
    }

    public static boolean isLogRunTimeException() {
        return Boolean.parseBoolean(get("logRunTimeException", "true"));
    }

    /**
     * How many closed tables of one type a core service keeps for reuse.
     */
    public static int getReusePoolSize() {
        // Read once per type, when PKTempTableCoreService first builds that pool; it must be at
        // least 1, or ArrayBlockingQueue throws IllegalArgumentException.
        return Integer.parseInt(get("reusePoolSize", "16"));
    }

    /**
     * How many tickets of one action and route key the limiter hands out at once.
     */
    public static int getLimiterPermits() {
        // Read once per action and route key, when Limiter first makes that semaphore; later
        // changes don't alter semaphores that already exist.
        return Integer.parseInt(get("limiterPermits", "8"));
    }
}
