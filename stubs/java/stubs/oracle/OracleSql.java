package stubs.oracle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.value.DataType;
import org.h2.value.Value;
import org.h2.value.ValueNull;

/**
 * Stand-in for the Oracle database: its SQL dialect. Every SQL string the wrapped connection
 * receives (prepareStatement, prepareCall, nativeSQL, execute*, executeQuery, executeUpdate,
 * addBatch) and every statement of the schema script goes through {@link #translate(String)}
 * before H2 (MODE=Oracle) sees it.
 *
 * H2's Oracle mode already knows SYSDATE, SYSTIMESTAMP, NVL, DECODE, ROWNUM, TO_CHAR, TO_DATE,
 * TRUNC, MINUS, DUAL and seq.NEXTVAL / seq.CURRVAL, so only what it lacks is rewritten here.
 *
 * To add a rewrite: write a private static String method taking and returning the SQL, and call it
 * from translate() in the marked place. {@link #replaceInCode} applies a regular expression only
 * outside string literals, quoted identifiers and comments; {@link #maskLiterals} gives a copy of
 * the SQL of the same length with those parts blanked, for finding keyword positions.
 */
public class OracleSql {

    private static final Pattern EMPTY_BLOB = Pattern.compile("(?i)\\bEMPTY_BLOB\\s*\\(\\s*\\)");
    private static final Pattern EMPTY_CLOB = Pattern.compile("(?i)\\bEMPTY_CLOB\\s*\\(\\s*\\)");
    private static final Pattern LITERAL_DIVISION = Pattern.compile("(?<![\\w.])(\\d+)(\\s*/\\s*\\d+)(?![\\w.])");
    private static final Pattern BITAND_PARAM = Pattern.compile("(?i)(\\bBITAND\\s*\\([^,()]+,\\s*)\\?(\\s*\\))");
    private static final Pattern LENGTH = Pattern.compile("(?i)(?<![\\w.$])LENGTH(?=\\s*\\()");

    private OracleSql() {
    }

    /** Rewrites one Oracle SQL statement into SQL that H2 in Oracle mode runs the same way. */
    public static String translate(String sql) {
        if (sql == null) {
            return null;
        }
        String s = sql;
        s = DbLinks.rewrite(s);
        s = emptyLobs(s);
        s = bitandParameter(s);
        s = literalDivision(s);
        s = replaceInCode(s, LENGTH, "ORA_LENGTH");
        s = StatisticsSql.translate(s);
        s = ConnectBy.rewrite(s);
        s = OuterJoin.rewrite(s);
        s = OracleDateParameter.rewrite(s);
        s = OracleText.rewrite(s);
        return s;
    }

    /**
     * EMPTY_BLOB() becomes X'' (an empty, non-null BLOB). EMPTY_CLOB() becomes CAST(X'' AS CLOB):
     * a plain '' would be NULL in H2's Oracle mode, while Oracle's empty CLOB is not NULL.
     */
    private static String emptyLobs(String sql) {
        String upper = sql.toUpperCase();
        if (upper.indexOf("EMPTY_") < 0) {
            return sql;
        }
        String s = replaceInCode(sql, EMPTY_BLOB, "X''");
        s = replaceInCode(s, EMPTY_CLOB, "CAST(X'' AS CLOB)");
        return s;
    }

    /**
     * Oracle's LENGTH, which LENGTH(x) becomes (the schema creates the alias ORA_LENGTH): the size
     * in bytes of a BLOB, the number of characters of anything else. H2's LENGTH counts the
     * characters of a BLOB's bytes read as text.
     */
    public static Long length(Value value) {
        if (value == ValueNull.INSTANCE) {
            return null;
        }
        return Long.valueOf(DataType.isBinaryStringType(value.getValueType())
                ? value.octetLength() : value.charLength());
    }

    /**
     * BITAND(x, ?) gets its parameter typed: H2 can't infer the type of a bare parameter there.
     */
    private static String bitandParameter(String sql) {
        if (sql.indexOf('?') < 0) {
            return sql;
        }
        return BITAND_PARAM.matcher(sql).replaceAll("$1CAST(? AS BIGINT)$2");
    }

    /**
     * 1/48 divides as decimals in Oracle (a fraction of a day), as integers in H2: 1.0/48.
     */
    private static String literalDivision(String sql) {
        if (sql.indexOf('/') < 0) {
            return sql;
        }
        return LITERAL_DIVISION.matcher(maskLiterals(sql)).find()
                ? LITERAL_DIVISION.matcher(sql).replaceAll("$1.0$2") : sql;
    }

    /**
     * Replaces every match of the pattern in the parts of the SQL outside string literals ('...'),
     * quoted identifiers ("...") and comments. The replacement is literal text (no group
     * references).
     */
    public static String replaceInCode(String sql, Pattern pattern, String replacement) {
        String masked = maskLiterals(sql);
        Matcher m = pattern.matcher(masked);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // A match must not reach into a masked part: check the original text agrees.
            if (!masked.substring(m.start(), m.end()).equals(sql.substring(m.start(), m.end()))) {
                continue;
            }
            out.append(sql, last, m.start());
            out.append(replacement);
            last = m.end();
        }
        if (last == 0) {
            return sql;
        }
        out.append(sql.substring(last));
        return out.toString();
    }

    /**
     * Returns the SQL with the contents of string literals, quoted identifiers and comments replaced
     * by spaces (quotes and comment marks kept), so positions match the original.
     */
    public static String maskLiterals(String sql) {
        char[] c = sql.toCharArray();
        int n = c.length;
        int i = 0;
        while (i < n) {
            char ch = c[i];
            if (ch == '\'' || ch == '"') {
                char quote = ch;
                i++;
                while (i < n) {
                    if (c[i] == quote) {
                        if (i + 1 < n && c[i + 1] == quote) {
                            c[i] = ' ';
                            c[i + 1] = ' ';
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    c[i] = ' ';
                    i++;
                }
                i++;
            } else if (ch == '-' && i + 1 < n && c[i + 1] == '-') {
                i += 2;
                while (i < n && c[i] != '\n' && c[i] != '\r') {
                    c[i] = ' ';
                    i++;
                }
            } else if (ch == '/' && i + 1 < n && c[i + 1] == '*') {
                i += 2;
                while (i < n && !(c[i] == '*' && i + 1 < n && c[i + 1] == '/')) {
                    c[i] = ' ';
                    i++;
                }
                i += 2;
            } else {
                i++;
            }
        }
        return new String(c);
    }
}
