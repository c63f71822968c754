/*
 * Checks, from a class outside the kd packages with security.enable set, that DBConfig.of and
 * InitCustomDataSource.init throw SecurityException. It also checks that a platform method called
 * from here still works. The setting goes in a static initializer so it is set before any test
 * runs.
 */
package customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.InitCustomDataSource;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import org.junit.jupiter.api.Test;

/**
 * A class outside the platform's kd.* packages, with security on.
 */
class CustomerSecurityTest {

    static {
        // Read through global configuration when the checks run, which the test expects to pick up
        // system properties.
        System.setProperty("security.enable", "true");
    }

    private static DBConfig createConfig() {
        return DBConfig.of(DBType.PostgreSQL, "localhost", 5432, "kd_acct1", "public", false, null);
    }

    @Test
    void aCustomerClassMayNeitherCreateADBConfigNorRegisterDataSources() {
        // createConfig is the first non-kd frame above DBConfig.of, so the message is expected to
        // end with that frame as class#method rather than naming the test method.
        SecurityException create = assertThrows(SecurityException.class, CustomerSecurityTest::createConfig);
        assertTrue(create.getMessage().endsWith(CustomerSecurityTest.class.getName() + "#createConfig"));
        assertThrows(SecurityException.class, InitCustomDataSource::init);

        // the platform's own classes may, whoever asks them
        DBInstance instance = new DBInstance("sys", "postgresql", "localhost", "5432", "kd_acct1", "public", "postgres", "postgres", false, 0);
        // Only the public DBInstance constructor and a kd method are used here, and the postgresql
        // type is expected to map to the PostgreSQL JDBC driver class.
        assertEquals("org.postgresql.Driver", AccountUtils.getPropertiesByDBInstance(instance).getProperty("driverClassName"));
    }
}
