/*
 * A one-method contract from tenant id to domain context URL, so a lambda can implement it.
 */
package kd.bos.dc.url;

public interface UrlServiceInterface {

    String getDomainContexUrl(String tenantId);
}
