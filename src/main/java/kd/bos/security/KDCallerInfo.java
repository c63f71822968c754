/*
 * Holds what KDReflection.getCallerClassUntilNot finds: the first class not skipped and its frame
 * depth. Only that package can construct it.
 */
package kd.bos.security;

public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    public int getCallStackDepth() {
        return callStackDepth;
    }
}
