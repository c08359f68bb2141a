package stubs.oracle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: Oracle's old outer-join mark (+), which H2 lacks. Called from
 * {@link OracleSql#translate(String)}.
 *
 * A plain SELECT whose FROM is a comma list of tables and whose WHERE is an AND chain, e.g.
 * <code>SELECT .. FROM T1 a, T2 b WHERE a.X = b.X (+) AND a.Y = ?</code>, becomes
 * <code>SELECT .. FROM T1 a LEFT OUTER JOIN T2 b ON a.X = b.X WHERE a.Y = ?</code>: every condition
 * with (+) moves, without the mark, into the ON of the table whose column carries the mark; the
 * other tables stay inner (CROSS JOIN, filtered by the WHERE). Only this plain form is handled: a
 * (+) inside a subquery or under an OR is not, and SQL whose top level has another shape (no WHERE,
 * every table marked) is left as it is.
 */
public class OuterJoin {

    private static final Pattern MARKED = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\s*\\+\\s*\\)");
    private static final Pattern MARK = Pattern.compile("\\(\\s*\\+\\s*\\)");
    private static final Pattern WORD = Pattern.compile(
            "(?i)\\b(FROM|WHERE|GROUP\\s+BY|ORDER\\s+BY|HAVING|UNION|MINUS|INTERSECT|CONNECT\\s+BY|START\\s+WITH|FOR\\s+UPDATE)\\b");
    private static final Pattern AND = Pattern.compile("(?i)\\bAND\\b");

    private OuterJoin() {
    }

    public static String rewrite(String sql) {
        String masked = OracleSql.maskLiterals(sql);
        if (!MARK.matcher(masked).find()) {
            return sql;
        }
        // top-level keyword positions: one FROM, then one WHERE, then an optional tail
        int from = -1, where = -1, end = sql.length();
        Matcher m = WORD.matcher(masked);
        while (m.find()) {
            if (depth(masked, m.start()) != 0) {
                continue;
            }
            String w = m.group(1).toUpperCase();
            if (from < 0 && w.equals("FROM")) {
                from = m.start();
            } else if (from >= 0 && where < 0 && w.equals("WHERE")) {
                where = m.start();
            } else {
                end = where >= 0 ? m.start() : end;
                break;
            }
        }
        if (where < 0) {
            return sql;
        }
        List tables = split(sql, masked, from + 4, where, Pattern.compile(","));
        List conds = split(sql, masked, where + 5, end, AND);
        Map joins = new LinkedHashMap();
        List kept = new ArrayList();
        for (Iterator i = conds.iterator(); i.hasNext();) {
            String c = (String) i.next();
            Matcher mk = MARKED.matcher(OracleSql.maskLiterals(c));
            if (!mk.find()) {
                kept.add(c);
                continue;
            }
            String alias = mk.group(1).toUpperCase();
            String on = OracleSql.replaceInCode(c, MARK, "");
            joins.put(alias, joins.containsKey(alias) ? joins.get(alias) + " AND " + on : on);
        }
        StringBuilder inner = new StringBuilder();
        StringBuilder outer = new StringBuilder();
        int found = 0;
        for (Iterator i = tables.iterator(); i.hasNext();) {
            String t = (String) i.next();
            String[] words = t.split("\\s+");
            String on = (String) joins.get(words[words.length - 1].toUpperCase());
            if (on != null) {
                outer.append(" LEFT OUTER JOIN ").append(t).append(" ON ").append(on);
                found++;
            } else {
                inner.append(inner.length() == 0 ? " " : " CROSS JOIN ").append(t);
            }
        }
        if (found != joins.size() || inner.length() == 0) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.substring(0, from + 4));
        out.append(inner).append(outer);
        for (int i = 0; i < kept.size(); i++) {
            out.append(i == 0 ? " WHERE " : " AND ").append(kept.get(i));
        }
        return out.append(' ').append(sql.substring(end)).toString();
    }

    /** Parenthesis depth of the masked SQL at a position. */
    private static int depth(String masked, int pos) {
        int d = 0;
        for (int i = 0; i < pos; i++) {
            char c = masked.charAt(i);
            d += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        return d;
    }

    /** The trimmed parts of sql[start, end) between top-level matches of the separator. */
    private static List split(String sql, String masked, int start, int end, Pattern separator) {
        List parts = new ArrayList();
        Matcher m = separator.matcher(masked).region(start, end);
        int last = start;
        while (m.find()) {
            if (depth(masked, m.start()) == 0) {
                parts.add(sql.substring(last, m.start()).trim());
                last = m.end();
            }
        }
        parts.add(sql.substring(last, end).trim());
        return parts;
    }
}
