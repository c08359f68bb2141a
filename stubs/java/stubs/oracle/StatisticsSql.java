package stubs.oracle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: SQL of the e-shop click tracking and statistics that H2
 * lacks, called from {@link OracleSql#translate(String)}.
 *
 * <ul>
 * <li>A table alias in an INSERT ({@code INSERT INTO ESHOPSTATISTICS ST (...)}) is dropped.</li>
 * <li>{@code CURRENT_TIMESTAMP - ?} (days) gets its parameter typed as a number.</li>
 * <li>{@code UNIQUE(x)} inside an aggregate is Oracle's DISTINCT.</li>
 * <li>A GROUP BY name means the column in Oracle, while H2 takes a select alias of that name
 * first ({@code SUM(Q) AS Q ... GROUP BY Q}): such a name becomes {@code COALESCE(Q, Q)}.</li>
 * </ul>
 */
public class StatisticsSql {

    private static final Pattern INSERT_ALIAS = Pattern.compile(
            "(?is)^(\\s*INSERT\\s+INTO\\s+[\\w$#.]+)\\s+(?!VALUES\\b|SELECT\\b|WITH\\b)[A-Za-z_][\\w$#]*(\\s*\\()");
    private static final Pattern NOW_MINUS_PARAM = Pattern.compile(
            "(?i)\\b(CURRENT_TIMESTAMP|SYSTIMESTAMP|SYSDATE)(\\s*[-+]\\s*)\\?");
    private static final Pattern UNIQUE = Pattern.compile("(?i)(\\(\\s*)UNIQUE\\s*\\(");
    private static final Pattern ALIAS = Pattern.compile("(?i)\\bAS\\s+([A-Za-z_][\\w$#]*)");
    private static final Pattern GROUP_BY = Pattern.compile(
            "(?i)\\bGROUP\\s+BY\\b(.*?)(?=\\bHAVING\\b|\\bORDER\\b|\\)|$)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w$#]*");

    private StatisticsSql() {
    }

    /** Applies the rewrites to one statement. */
    public static String translate(String sql) {
        String s = INSERT_ALIAS.matcher(sql).replaceFirst("$1$2");
        if (s.indexOf('?') >= 0) {
            s = NOW_MINUS_PARAM.matcher(s).replaceAll("$1$2CAST(? AS NUMBER)");
        }
        s = OracleSql.replaceInCode(s, UNIQUE, "(DISTINCT(");
        return groupByAliases(s);
    }

    private static String groupByAliases(String sql) {
        String masked = OracleSql.maskLiterals(sql);
        Matcher g = GROUP_BY.matcher(masked);
        if (!g.find()) {
            return sql;
        }
        Set<String> aliases = new HashSet<String>();
        for (Matcher a = ALIAS.matcher(masked); a.find();) {
            aliases.add(a.group(1).toUpperCase());
        }
        StringBuilder out = new StringBuilder(sql.substring(0, g.start(1)));
        int last = g.start(1);
        for (Matcher n = NAME.matcher(masked).region(g.start(1), g.end(1)); n.find();) {
            String before = masked.substring(last, n.start()).trim();
            String after = masked.substring(n.end(), g.end(1)).trim();
            boolean bare = (before.length() == 0 || before.endsWith(","))
                    && (after.length() == 0 || after.startsWith(","));
            if (bare && aliases.contains(n.group().toUpperCase())) {
                out.append(sql, last, n.start()).append("COALESCE(").append(n.group()).append(", ")
                        .append(n.group()).append(")");
                last = n.end();
            }
        }
        return out.append(sql.substring(last)).toString();
    }
}
