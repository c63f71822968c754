/*
 * An event payload handed unchanged to every listener. The list reference is stored as given, so
 * the firing code and all listeners share the same list object.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * The tenant and the accounts that an event concerns.
 */
public class TenantListenerInfo {

    /**
     * Tests pass the tenant's id here, the fid written to t_mc_tenant.
     */
    private final String tenantnumber;
    private final List<Account> accountList;

    public TenantListenerInfo(String tenantnumber, List<Account> accountList) {
        this.tenantnumber = tenantnumber;
        this.accountList = accountList;
    }

    public String getTenantnumber() {
        return tenantnumber;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
