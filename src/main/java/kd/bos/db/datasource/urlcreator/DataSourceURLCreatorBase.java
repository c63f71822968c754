/*
 * Fills a per-type format with a DBConfig's ip, port and schema, then appends the mode and the
 * params through appendURL; both kinds of URL go through that same path.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.Map;

import kd.bos.db.datasource.DBConfig;
import kd.bos.util.StringUtils;

/**
 * What the database types share: a URL of ip, port and database, then the mode (schema) where the
 * type carries one and the DBConfig's params as query parameters.
 */
public class DataSourceURLCreatorBase implements DataSourceURLCreator {

    private final String nativeURLFormat;
    private final String nativeDriverClassName;
    // the query parameter of the mode, null where the type carries none
    private final String modeParam;

    public DataSourceURLCreatorBase(String nativeURLFormat, String nativeDriverClassName, String modeParam) {
        this.nativeURLFormat = nativeURLFormat;
        this.nativeDriverClassName = nativeDriverClassName;
        this.modeParam = modeParam;
    }

    @Override
    public String createKsqlConnectionURL(DBConfig dbc) {
        return createURL("jdbc:kd:" + dbc.getDBType().name().toLowerCase() + "://%s:%d/%s", dbc);
    }

    @Override
    public String createNativeConnectionURL(DBConfig dbc) {
        return createURL(nativeURLFormat, dbc);
    }

    @Override
    public String getNativeDriverClassName() {
        return nativeDriverClassName;
    }

    @Override
    public String createShardingId(DBConfig dbc) {
        // Ip, port and schema are joined and lower-cased, so DB1, 3306 and ERP give db1:3306/erp.
        return (dbc.getIp() + ':' + dbc.getPort() + '/' + dbc.getSchema()).toLowerCase();
    }

    private String createURL(String format, DBConfig dbc) {
        // The third placeholder takes getSchema. getPort must return an integer type for %d, or
        // String.format throws IllegalFormatConversionException.
        String url = String.format(format, dbc.getIp(), dbc.getPort(), dbc.getSchema());
        if (modeParam != null && StringUtils.isNotEmpty(dbc.getMode())) {
            url = appendURL(url, modeParam + '=' + dbc.getMode());
        }
        for (Map.Entry<String, String> param : dbc.getParams().entrySet()) {
            url = appendURL(url, param.getKey() + '=' + param.getValue());
        }
        return url;
    }

    /**
     * Adds query parameters; an empty append leaves the URL as it is.
     */
    public static String appendURL(String url, String append) {
        if (StringUtils.isEmpty(append)) {
            return url;
        }
        // '?' is added only when the URL has none yet; otherwise '&' is used.
        return url + (url.indexOf('?') < 0 ? '?' : '&') + append;
    }
}
