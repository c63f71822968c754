/*
 * A static registry of tenant listeners. Each fire method calls every listener synchronously, on
 * the caller's thread, in registration order.
 */
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whatever watches the MC reports tenant changes here, and every registered listener is told.
 */
public class TenantListenerManager {

    /**
     * Copy-on-write, so a listener may be added while an event is being fired; the running fire
     * walks its snapshot and does not call the new one.
     */
    private static final List<TenantListener> listeners = new CopyOnWriteArrayList<>();

    public static void addTenantListener(TenantListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per event.
        listeners.add(listener);
    }

    public static void fireTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
        // A listener that throws stops the loop: later listeners miss the event and the exception
        // reaches the caller of fire.
        listeners.forEach(listener -> listener.onTenantAccountsAdded(tenantListenerInfo));
    }

    public static void fireTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
        listeners.forEach(listener -> listener.onTenantAccountsRemoved(tenantListenerInfo));
    }

    public static void fireTenantChanged(TenantListenerInfo tenantListenerInfo) {
        listeners.forEach(listener -> listener.onTenantChanged(tenantListenerInfo));
    }
}
