package stubs.oracle;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: a LOB locator of a locked row. A LOB read by a one-column query
 * <code>SELECT col FROM table WHERE cond [FOR UPDATE]</code> keeps one of these (without FOR UPDATE
 * Oracle lets it be written only while the transaction holds the row's lock, e.g. after inserting
 * the row; the stand-in does not check the lock); when the LOB is
 * written (its output stream or writer closed) the new value is
 * stored in the row the LOB was read from, as Oracle's locator points to one row:
 * <code>UPDATE table SET col = ? WHERE _ROWID_ = (SELECT _ROWID_ FROM table WHERE cond OFFSET n)</code>,
 * bound with the same parameters the SELECT had, on the same H2 connection and inside the open
 * transaction (no commit).
 */
public class LobLocator {

    /**
     * SELECT col FROM table [alias] WHERE cond [FOR UPDATE [OF ... | NOWAIT | WAIT n | SKIP LOCKED]].
     * Matched on the SQL with literals masked; the select list and FROM part may hold no parameter.
     */
    private static final Pattern SELECT_FOR_UPDATE = Pattern.compile(
            "(?is)^\\s*SELECT\\s+([^\\s,?*()]+)\\s+FROM\\s+([^,?()]+?)\\s+WHERE\\s+(.+?)(?:\\s+FOR\\s+UPDATE\\b.*)?$");

    private final Connection raw;
    private final String updateSql;
    /** Parameters of the SELECT: {Method of PreparedStatement, arguments with the index first}. */
    private final List<Object[]> params;

    private LobLocator(Connection raw, String updateSql, List<Object[]> params) {
        this.raw = raw;
        this.updateSql = updateSql;
        this.params = params;
    }

    /** The locator for rows of this query, or null if it is not a one-column SELECT ... WHERE. */
    static LobLocator forSelect(Connection raw, String sql, List<Object[]> params) {
        if (sql == null) {
            return null;
        }
        String masked = OracleSql.maskLiterals(sql);
        Matcher m = SELECT_FOR_UPDATE.matcher(masked);
        if (!m.matches()) {
            return null;
        }
        String column = sql.substring(m.start(1), m.end(1));
        String table = sql.substring(m.start(2), m.end(2)).trim();
        String where = sql.substring(m.start(3), m.end(3));
        String update = "UPDATE " + table + " SET " + column + " = ? WHERE _ROWID_ = (SELECT _ROWID_ FROM "
                + table + " WHERE " + where + " OFFSET ";
        return new LobLocator(raw, update, params);
    }

    /** The locator of one row of the query's result (1 = the first). */
    LobLocator atRow(int row) {
        return new LobLocator(raw, updateSql + (row - 1) + " ROWS FETCH NEXT 1 ROW ONLY)", params);
    }

    String getUpdateSql() {
        return updateSql;
    }

    /** Stores a BLOB (byte[]) or CLOB (String) value in the locked row. */
    void write(Object value) throws SQLException {
        PreparedStatement ps = raw.prepareStatement(updateSql);
        try {
            if (value instanceof String) {
                String s = (String) value;
                // A stream keeps an empty CLOB empty; setString("") would store NULL in Oracle mode.
                ps.setCharacterStream(1, new StringReader(s), s.length());
            } else {
                ps.setBytes(1, (byte[]) value);
            }
            for (int i = 0; i < params.size(); i++) {
                Object[] binding = params.get(i);
                Method m = (Method) binding[0];
                Object[] a = ((Object[]) binding[1]).clone();
                a[0] = Integer.valueOf(((Integer) a[0]).intValue() + 1);
                try {
                    m.invoke(ps, a);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof SQLException) {
                        throw (SQLException) e.getCause();
                    }
                    throw new SQLException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new SQLException(e);
                }
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
