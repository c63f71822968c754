/*
 * An immutable holder of a tenant's id.
 */
package kd.bos.tenant;

public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
