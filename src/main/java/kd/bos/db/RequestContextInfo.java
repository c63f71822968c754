/*
 * Carries a tenant and account id through a thread, where code such as PKTempTableOperator reads
 * it to find the database to use.
 */
package kd.bos.db;

/**
 * The tenant and account of a request, held per thread.
 */
public class RequestContextInfo {

    /**
     * No initial value, so get returns null on a thread until a setup has run there.
     */
    private static final ThreadLocal<RequestContextInfo> current = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        return current.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Makes this the thread's context; closing puts the previous one back.
     */
    public AutoCloseable setupThreadRequestContext() {
        // Keeping the previous value lets setups nest, but they must be closed in reverse order or
        // an outer context comes back too early.
        RequestContextInfo previous = current.get();
        current.set(this);
        return () -> current.set(previous);
    }

    @Override
    public String toString() {
        // For example, tenant t1 and account a1 print as "t1#a1".
        return tenantId + '#' + accountId;
    }
}
