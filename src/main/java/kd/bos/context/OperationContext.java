/*
 * Holds a fixed description of one operation (app, form, operation key and method) for the current
 * thread; code sets it and later reads it back with get on the same thread.
 */
package kd.bos.context;

/**
 * The thread's current operation.
 */
public class OperationContext {

    /**
     * A plain ThreadLocal, so child threads and pool threads don't see the value, and get returns
     * null until set has run on that thread.
     */
    private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

    private final String appId;
    private final String formId;
    private final String formName;
    private final String opKey;
    private final String opMethod;

    public OperationContext(String appId, String formId, String formName, String opKey, String opMethod) {
        this.appId = appId;
        this.formId = formId;
        this.formName = formName;
        this.opKey = opKey;
        this.opMethod = opMethod;
    }

    public static OperationContext get() {
        return current.get();
    }

    public static void set(OperationContext operationContext) {
        current.set(operationContext);
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }
}
