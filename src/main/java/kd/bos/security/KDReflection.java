/*
 * Stack-walking helpers for the security checks, plus the security.enable switch read from global
 * configuration. Both walks skip two frames, the helper itself and the method that called it, so
 * depth 0 is that method's caller. A method can therefore pass the depth returned by
 * getCallerClassUntilNot to getCallerMethodName and get the method name of that same frame.
 */
package kd.bos.security;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.config.client.ConfigurationFactory;

/**
 * Frames are counted from the caller of the method that calls these methods: depth 0 is that
 * caller.
 */
public class KDReflection {

    /**
     * RETAIN_CLASS_REFERENCE is needed for getDeclaringClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static boolean isEnableSecurity() {
        // A missing setting, or any value other than true in any letter case, means security is
        // off.
        return Boolean.parseBoolean(ConfigurationFactory.getGlobalConfiguration().getProperty("security.enable"));
    }

    /**
     * The first frame whose class is not in skip.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>[] skip) {
        List<Class<?>> skipList = Arrays.asList(skip);
        // Collects the whole remaining stack into a list before searching it.
        List<StackWalker.StackFrame> frames = WALKER.walk(s -> s.skip(2).collect(Collectors.toList()));
        for (int depth = 0; depth < frames.size(); depth++) {
            // Matches exact classes only, so a subclass of a skipped class is not skipped.
            // Example: with skip {A} and frames A, A, B, the result is B at depth 2.
            if (!skipList.contains(frames.get(depth).getDeclaringClass())) {
                return new KDCallerInfo(frames.get(depth).getDeclaringClass(), depth);
            }
        }
        // Reached when every remaining frame belongs to a skipped class.
        return null;
    }

    public static String getCallerMethodName(int depth) {
        // Gives null when the stack holds fewer frames than 2 plus depth.
        return WALKER.walk(frames -> frames.skip(2L + depth).findFirst().map(StackWalker.StackFrame::getMethodName).orElse(null));
    }

    /**
     * A customer class is any class outside the platform's kd.* packages.
     */
    public static boolean isCustomerClass(Class<?> cls) {
        // Goes by the name prefix alone, so kd.bos.X counts as platform and customer.X counts as
        // customer.
        return !cls.getName().startsWith("kd.");
    }

    public static SecurityException securityException(String msg) {
        return new SecurityException(msg);
    }
}
