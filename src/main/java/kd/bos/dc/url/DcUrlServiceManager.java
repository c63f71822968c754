/*
 * Returns a lambda that reads the tenant's context URL from global configuration on every call;
 * nothing is cached, so a changed setting is seen at once.
 */
package kd.bos.dc.url;

import kd.bos.config.client.ConfigurationFactory;

public class DcUrlServiceManager {

    /**
     * The tenant's context URL is the setting domain.contextUrl.&lt;tenantId&gt;.
     */
    public static UrlServiceInterface getDefaultService() {
        return tenantId -> ConfigurationFactory.getGlobalConfiguration().getProperty("domain.contextUrl." + tenantId);
    }
}
