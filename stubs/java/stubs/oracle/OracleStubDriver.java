package stubs.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle database: the JDBC driver. It answers URLs of the form
 * <code>jdbc:oraclestub:&lt;h2 url rest&gt;</code>, for example <code>jdbc:oraclestub:./data/pi</code>
 * or <code>jdbc:oraclestub:mem:t1;SCHEMA=X</code>, and opens an H2 database in Oracle mode
 * (<code>jdbc:h2:&lt;rest&gt;;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY</code>,
 * plus DB_CLOSE_DELAY=-1 for mem: databases). Settings given in the URL (;KEY=VALUE) are passed through and override the
 * defaults. User and password default to "sa" and "".
 *
 * On connect the project schema is installed when missing (see {@link SchemaInstaller}), and the
 * connection is returned wrapped (see {@link ConnectionHandler}) so that statements, result sets
 * and LOBs behave as the Oracle driver's do.
 *
 * Registered through META-INF/services/java.sql.Driver and by its static initializer.
 */
public class OracleStubDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:oraclestub:";

    static {
        try {
            DriverManager.registerDriver(new OracleStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String h2Url = toH2Url(url);
        Properties props = new Properties();
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        props.setProperty("user", user == null || user.length() == 0 ? "sa" : user);
        props.setProperty("password", password == null ? "" : password);
        Connection raw = DbLinks.connect(h2Url, props);
        if (raw == null) {
            throw new SQLException("H2 refused the URL " + h2Url);
        }
        try {
            SchemaInstaller.prepare(raw);
        } catch (SQLException e) {
            raw.close();
            throw e;
        } catch (RuntimeException e) {
            raw.close();
            throw e;
        }
        return ConnectionHandler.wrap(raw);
    }

    /**
     * Turns <code>jdbc:oraclestub:REST</code> into the H2 URL. REST is the H2 database name followed
     * by optional ;KEY=VALUE settings, which win over the defaults set here.
     */
    public static String toH2Url(String url) {
        String rest = url.substring(URL_PREFIX.length());
        String name = rest;
        String settings = "";
        int semi = rest.indexOf(';');
        if (semi >= 0) {
            name = rest.substring(0, semi);
            settings = rest.substring(semi + 1);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("MODE", "Oracle");
        map.put("DEFAULT_NULL_ORDERING", "HIGH");
        // Words H2 reserves but Oracle lets the project use as names (V$NLS_PARAMETERS.VALUE,
        // column aliases MONTH and YEAR).
        map.put("NON_KEYWORDS", "VALUE,KEY,YEAR,MONTH,DAY");
        if (name.startsWith("mem:")) {
            map.put("DB_CLOSE_DELAY", "-1");
        }
        for (String part : splitSettings(settings)) {
            if (part.trim().length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part.trim() : part.substring(0, eq).trim();
            String value = eq < 0 ? "" : part.substring(eq + 1);
            // A key given twice makes H2 refuse the URL, so a default with the same name is dropped.
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().equalsIgnoreCase(key)) {
                    it.remove();
                }
            }
            map.put(key, value);
        }
        StringBuilder sb = new StringBuilder("jdbc:h2:").append(name);
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Splits ;KEY=VALUE settings at each ';' not escaped as '\\;' (H2 keeps the escape). */
    private static java.util.List<String> splitSettings(String settings) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < settings.length(); i++) {
            char ch = settings.charAt(i);
            if (ch == '\\' && i + 1 < settings.length()) {
                cur.append(ch).append(settings.charAt(i + 1));
                i++;
            } else if (ch == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
