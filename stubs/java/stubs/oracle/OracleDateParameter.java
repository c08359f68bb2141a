package stubs.oracle;

import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: days added to a bound date, <code>(? + n)</code>. Oracle takes
 * the parameter's DATE and adds n days; H2 can't type a bare parameter there and takes it for a
 * number, so the parameter is cast: <code>(CAST(? AS DATE) + n)</code>. Called from
 * {@link OracleSql#translate(String)}.
 */
public class OracleDateParameter {

    private static final Pattern PLUS_DAYS = Pattern.compile("\\(\\s*\\?\\s*\\+\\s*(\\d+)\\s*\\)");

    private OracleDateParameter() {
    }

    static String rewrite(String sql) {
        if (sql.indexOf('?') < 0) {
            return sql;
        }
        return PLUS_DAYS.matcher(sql).replaceAll("(CAST(? AS DATE)+$1)");
    }
}
