package stubs.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.util.ScriptReader;

/**
 * Stand-in for the Oracle database: the installed schema and the system views. Run by
 * {@link OracleStubDriver} on every new connection, before it is handed out.
 *
 * <ul>
 * <li>If the connection's current schema has no table USERS, the classpath resource
 * {@link #SCHEMA_RESOURCE} (UTF-8) is run statement by statement in that schema, each statement
 * passing through {@link OracleSql#translate(String)}, and committed. A missing resource is
 * skipped silently. A file database that already has USERS keeps its data.</li>
 * <li>The view V$NLS_PARAMETERS (columns PARAMETER, "VALUE") is created in the current schema if
 * missing.</li>
 * </ul>
 * Everything runs under one lock, so two connections opening at once do not install twice.
 */
public class SchemaInstaller {

    public static final String SCHEMA_RESOURCE = "/gr/obdarix/pi/schema.sql";

    private static final Object LOCK = new Object();

    /** The rows of V$NLS_PARAMETERS: Oracle's defaults with the AL32UTF8 character set. */
    private static final String[][] NLS_PARAMETERS = {
        {"NLS_LANGUAGE", "AMERICAN"},
        {"NLS_TERRITORY", "AMERICA"},
        {"NLS_CURRENCY", "$"},
        {"NLS_ISO_CURRENCY", "AMERICA"},
        {"NLS_NUMERIC_CHARACTERS", ".,"},
        {"NLS_CALENDAR", "GREGORIAN"},
        {"NLS_DATE_FORMAT", "DD-MON-RR"},
        {"NLS_DATE_LANGUAGE", "AMERICAN"},
        {"NLS_CHARACTERSET", "AL32UTF8"},
        {"NLS_SORT", "BINARY"},
        {"NLS_TIME_FORMAT", "HH.MI.SSXFF AM"},
        {"NLS_TIMESTAMP_FORMAT", "DD-MON-RR HH.MI.SSXFF AM"},
        {"NLS_TIME_TZ_FORMAT", "HH.MI.SSXFF AM TZR"},
        {"NLS_TIMESTAMP_TZ_FORMAT", "DD-MON-RR HH.MI.SSXFF AM TZR"},
        {"NLS_DUAL_CURRENCY", "$"},
        {"NLS_NCHAR_CHARACTERSET", "AL16UTF16"},
        {"NLS_COMP", "BINARY"},
        {"NLS_LENGTH_SEMANTICS", "BYTE"},
        {"NLS_NCHAR_CONV_EXCP", "FALSE"},
    };

    private SchemaInstaller() {
    }

    /** Installs what is missing on the raw H2 connection. */
    public static void prepare(Connection raw) throws SQLException {
        synchronized (LOCK) {
            boolean autoCommit = raw.getAutoCommit();
            raw.setAutoCommit(false);
            try {
                if (!hasTable(raw, "USERS")) {
                    installSchema(raw);
                }
                if (!hasTable(raw, "V$NLS_PARAMETERS")) {
                    createNlsView(raw);
                }
                raw.commit();
            } catch (SQLException e) {
                raw.rollback();
                throw e;
            } finally {
                raw.setAutoCommit(autoCommit);
            }
        }
    }

    /** True if the current schema has a table or view of this (upper case) name. */
    static boolean hasTable(Connection raw, String name) throws SQLException {
        PreparedStatement ps = raw.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?");
        try {
            ps.setString(1, raw.getSchema());
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1) > 0;
        } finally {
            ps.close();
        }
    }

    private static void installSchema(Connection raw) throws SQLException {
        InputStream in = SchemaInstaller.class.getResourceAsStream(SCHEMA_RESOURCE);
        if (in == null) {
            return;
        }
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        ScriptReader script = new ScriptReader(reader);
        script.setSkipRemarks(true);
        Statement st = raw.createStatement();
        int count = 0;
        try {
            String sql;
            while ((sql = script.readStatement()) != null) {
                if (sql.trim().length() == 0) {
                    continue;
                }
                count++;
                try {
                    st.execute(OracleSql.translate(sql));
                } catch (SQLException e) {
                    throw new SQLException("Schema install failed at statement " + count + " of "
                            + SCHEMA_RESOURCE + " (a file database may be left half installed; delete it): "
                            + e.getMessage() + "\n" + sql, e.getSQLState(), e);
                }
            }
        } finally {
            st.close();
            script.close();
            try {
                reader.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static void createNlsView(Connection raw) throws SQLException {
        StringBuilder sql = new StringBuilder(
                "CREATE VIEW V$NLS_PARAMETERS (PARAMETER, \"VALUE\") AS SELECT * FROM (VALUES ");
        for (int i = 0; i < NLS_PARAMETERS.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append("(CAST('").append(NLS_PARAMETERS[i][0]).append("' AS VARCHAR2(64)), CAST('")
                    .append(NLS_PARAMETERS[i][1]).append("' AS VARCHAR2(64)))");
        }
        sql.append(")");
        Statement st = raw.createStatement();
        try {
            st.execute(sql.toString());
        } finally {
            st.close();
        }
    }
}
