package stubs.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: database links, and Oracle-only maintenance statements.
 *
 * <ul>
 * <li>A database link names another database: <code>NAME@LINK</code> is the table or view NAME
 * there. Here the linked database is the schema named after the link in the same H2 database:
 * <code>NAME@LINK</code> becomes <code>LINK.NAME</code>, and <code>SCHEMA.NAME@LINK</code> becomes
 * <code>SCHEMA.NAME</code> (other schemas exist once per H2 database). That side connects with
 * <code>;SCHEMA=LINK</code> in its URL, e.g. <code>jdbc:oraclestub:mem:pi;SCHEMA=PIDB</code> for
 * the PI database that the e-shop reaches as <code>@PIDB</code>.</li>
 * <li>A schema named by <code>;SCHEMA=</code> is created when missing, and the driver then installs
 * the project schema in it ({@link SchemaInstaller}); a link to a schema not yet installed installs
 * it the same way, over a connection of its own, when the link is first used.</li>
 * <li><code>ANALYZE INDEX | TABLE ... COMPUTE STATISTICS</code> (optimizer statistics) runs as a
 * no-op.</li>
 * </ul>
 */
public class DbLinks {

    private static final Pattern LINK = Pattern.compile(
            "(?<![\\w$#.])((?:[A-Za-z][\\w$#]*\\.)?)([A-Za-z][\\w$#]*)@([A-Za-z][\\w$#]*)\\b");
    private static final Pattern ANALYZE = Pattern.compile("(?is)\\s*ANALYZE\\s+(INDEX|TABLE)\\s.*");
    private static final Pattern SCHEMA_SETTING = Pattern.compile("(?i);SCHEMA=([^;]*)");

    /** Links found installed, as "h2 url|LINK". */
    private static final Set<String> INSTALLED = Collections.synchronizedSet(new HashSet<String>());

    private DbLinks() {
    }

    /** Rewrites the links of one statement (see the class comment). */
    static String rewrite(String sql) {
        if (ANALYZE.matcher(sql).matches()) {
            return "SET @ANALYZE = NULL";
        }
        if (sql.indexOf('@') < 0) {
            return sql;
        }
        String masked = OracleSql.maskLiterals(sql);
        Matcher m = LINK.matcher(masked);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            if (!masked.substring(m.start(), m.end()).equals(sql.substring(m.start(), m.end()))) {
                continue;
            }
            String schema = m.group(1).length() > 0 ? m.group(1) : m.group(3) + ".";
            out.append(sql, last, m.start()).append(schema).append(m.group(2));
            last = m.end();
        }
        return last == 0 ? sql : out.append(sql.substring(last)).toString();
    }

    /** Opens the H2 connection, creating the schema that ;SCHEMA= names when it is missing. */
    static Connection connect(String h2Url, Properties props) throws SQLException {
        Matcher m = SCHEMA_SETTING.matcher(h2Url);
        if (!m.find()) {
            return new org.h2.Driver().connect(h2Url, props);
        }
        Connection raw = new org.h2.Driver().connect(m.replaceFirst(""), props);
        Statement st = raw.createStatement();
        st.execute("CREATE SCHEMA IF NOT EXISTS " + m.group(1));
        st.close();
        raw.setSchema(m.group(1).toUpperCase());
        return raw;
    }

    /** Installs the schema of each link in the SQL that is not installed yet in raw's database. */
    static void installLinked(Connection raw, String sql) throws SQLException {
        if (sql == null || sql.indexOf('@') < 0) {
            return;
        }
        String masked = OracleSql.maskLiterals(sql);
        Matcher m = LINK.matcher(masked);
        while (m.find()) {
            String link = m.group(3).toUpperCase();
            String url = raw.getMetaData().getURL();
            if (m.group(1).length() > 0 || INSTALLED.contains(url + "|" + link)) {
                continue;
            }
            // a connection of its own, so the DDL commits nothing of raw's transaction
            DriverManager.getConnection(OracleStubDriver.URL_PREFIX + url.substring("jdbc:h2:".length())
                    + ";SCHEMA=" + link).close();
            INSTALLED.add(url + "|" + link);
        }
    }
}
