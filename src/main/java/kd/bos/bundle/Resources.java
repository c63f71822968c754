/*
 * Returns message text taken straight from the caller's arguments, without looking up any bundle.
 */
package kd.bos.bundle;

/**
 * No translated bundles ship, so every text is the one that the caller passes.
 */
public class Resources {

    public static String get(String project, String key, String defaultMsg, Object... args) {
        // With no args the default comes back unformatted, so a '%' in it stays as it is.
        return args == null || args.length == 0 ? defaultMsg : String.format(defaultMsg, args);
    }

    /**
     * The caller passes the message itself as its argument.
     */
    public static String getString(String project, String key, Object... args) {
        // Needs at least one argument, and a null first argument yields "null".
        return String.valueOf(args[0]);
    }
}
