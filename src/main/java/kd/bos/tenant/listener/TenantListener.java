/*
 * A callback for tenant events. Every method has an empty default, so an implementer overrides
 * only the events it handles.
 */
package kd.bos.tenant.listener;

public interface TenantListener {

    default void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
    }

    default void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
    }

    default void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
    }
}
