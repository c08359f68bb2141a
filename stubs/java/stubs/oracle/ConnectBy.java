package stubs.oracle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: its hierarchical queries, which H2 lacks. A query block
 * <pre>
 * SELECT list FROM tbl [alias] [joins] [WHERE w] [START WITH s] CONNECT BY c [ORDER SIBLINGS BY o | ORDER BY o]
 * </pre>
 * (START WITH before or after CONNECT BY; the whole statement or a subquery) becomes
 * <pre>
 * WITH RECURSIVE CB_H(CB_ROOT, CB_ROW, LEVEL, CB_PATH) AS (every row of tbl as a root
 *   UNION ALL the rows of tbl meeting c under a CB_H row, PRIOR columns read from that row)
 * SELECT list FROM tbl [alias] JOIN CB_H ON CB_H.CB_ROW = alias._ROWID_ [joins]
 *   WHERE [(w) AND] CB_H.CB_ROOT IN (SELECT alias._ROWID_ FROM tbl alias WHERE s) ORDER BY CB_H.CB_PATH | o
 * </pre>
 * CB_PATH chains the ranks of the row and its ancestors in the sibling order (o, then _ROWID_), so
 * rows come depth-first, each child after its parent and siblings in o order, as Oracle returns
 * them; LEVEL is 1 for the roots. The tree is built over tbl alone, then the joins and WHERE apply:
 * Oracle's result when the joins add at most one row per row of tbl. The START WITH test stays out
 * of the recursive part, where H2 mis-binds parameters, so parameters keep their order whenever
 * CONNECT BY and ORDER SIBLINGS BY hold none.
 */
final class ConnectBy {

    private static final Pattern CONNECT = Pattern.compile("(?i)\\bCONNECT\\s+BY\\b");
    private static final Pattern CLAUSE = Pattern.compile("(?i)\\b(SELECT|FROM|WHERE|START\\s+WITH|CONNECT\\s+BY(\\s+NOCYCLE)?"
            + "|ORDER\\s+SIBLINGS\\s+BY|ORDER\\s+BY|GROUP\\s+BY|UNION|MINUS|INTERSECT)\\b");
    private static final Pattern FIRST_TABLE = Pattern.compile(
            "(?i)^\\s*([^\\s,()]+)(?:\\s+(?!(?:LEFT|RIGHT|INNER|FULL|CROSS|NATURAL|JOIN)\\b)(\\w+))?");
    private static final Pattern COLUMN = Pattern.compile("(?i)(\\bPRIOR\\s+)?\\b(?:\\w+\\.)?([A-Z_]\\w*)");
    private static final Pattern WORD = Pattern.compile("(?i)AND|OR|NOT|IS|NULL");

    private ConnectBy() {
    }

    /** Rewrites every hierarchical query block of the statement, innermost or first one first. */
    static String rewrite(String sql) {
        if (sql.toUpperCase().indexOf("CONNECT") < 0) {
            return sql;
        }
        Matcher c;
        while ((c = CONNECT.matcher(OracleSql.maskLiterals(sql))).find()) {
            sql = rewriteBlock(sql, c.start());
        }
        return sql;
    }

    private static String rewriteBlock(String sql, int at) {
        String m = OracleSql.maskLiterals(sql);
        // The enclosing parentheses (or the whole statement) bound the query block.
        int begin = at;
        for (int d = 0; begin > 0; begin--) {
            char ch = m.charAt(begin - 1);
            if (ch == ')') d++;
            else if (ch == '(' && d-- == 0) break;
        }
        int end = at;
        for (int d = 0; end < m.length(); end++) {
            char ch = m.charAt(end);
            if (ch == '(') d++;
            else if (ch == ')' && d-- == 0) break;
        }
        // The clause keywords at the block's own depth, from its SELECT on.
        List<String> keys = new ArrayList<String>();
        List<int[]> spans = new ArrayList<int[]>();
        Matcher k = CLAUSE.matcher(m).region(begin, end);
        int depth = 0, pos = begin;
        while (k.find()) {
            for (; pos < k.start(); pos++) {
                depth += m.charAt(pos) == '(' ? 1 : m.charAt(pos) == ')' ? -1 : 0;
            }
            if (depth != 0) continue;
            String[] w = k.group(1).toUpperCase().split("\\s+");
            if (w[0].equals("SELECT") && k.start() < at) {
                keys.clear();
                spans.clear();
            }
            keys.add(w.length > 1 && w[1].equals("SIBLINGS") ? "SIBLINGS" : w[0]);
            spans.add(new int[] {k.start(), k.end()});
        }
        Map<String, String> cl = new HashMap<String, String>();
        int blockEnd = end;
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i).matches("UNION|MINUS|INTERSECT")) {
                blockEnd = spans.get(i)[0];
                break;
            }
            cl.put(keys.get(i), sql.substring(spans.get(i)[1], i + 1 < keys.size() ? spans.get(i + 1)[0] : end).trim());
        }
        String from = cl.get("FROM");
        Matcher t = FIRST_TABLE.matcher(from);
        t.find();
        String tbl = t.group(1);
        String ref = t.group(2) != null ? t.group(2) : tbl;
        // CONNECT BY condition: PRIOR columns from the parent row CB_P, the others from the child CB_C.
        Matcher col = COLUMN.matcher(cl.get("CONNECT"));
        StringBuffer cond = new StringBuffer();
        while (col.find()) {
            String name = col.group(2);
            col.appendReplacement(cond, WORD.matcher(name).matches() ? name : (col.group(1) != null ? "CB_P." : "CB_C.") + name);
        }
        col.appendTail(cond);
        String sib = cl.containsKey("SIBLINGS") ? cl.get("SIBLINGS") + ", " : "";
        String rows = "(SELECT " + ref + ".*, " + ref + "._ROWID_ CB_ROW, LPAD(ROW_NUMBER() OVER (ORDER BY " + sib + ref
                + "._ROWID_), 10, '0') CB_KEY FROM " + tbl + " " + ref + ")";
        String start = cl.containsKey("START") ? "CB_H.CB_ROOT IN (SELECT " + ref + "._ROWID_ FROM " + tbl + " " + ref
                + " WHERE " + cl.get("START") + ")" : null;
        String where = cl.containsKey("WHERE") ? "(" + cl.get("WHERE") + ")" + (start != null ? " AND " + start : "") : start;
        String out = "WITH RECURSIVE CB_H(CB_ROOT, CB_ROW, LEVEL, CB_PATH) AS (SELECT CB_ROW, CB_ROW, 1, CAST(CB_KEY AS VARCHAR) FROM "
                + rows + " CB_C UNION ALL SELECT CB_H.CB_ROOT, CB_C.CB_ROW, CB_H.LEVEL + 1, CB_H.CB_PATH || CB_C.CB_KEY FROM CB_H JOIN "
                + rows + " CB_P ON CB_P.CB_ROW = CB_H.CB_ROW JOIN " + rows + " CB_C ON " + cond + ") SELECT "
                + sql.substring(spans.get(0)[1], spans.get(1)[0]).trim() + " FROM " + from.substring(0, t.end())
                + " JOIN CB_H ON CB_H.CB_ROW = " + ref + "._ROWID_" + from.substring(t.end())
                + (where != null ? " WHERE " + where : "")
                + (cl.containsKey("GROUP") ? " GROUP BY " + cl.get("GROUP") : "")
                + " ORDER BY " + (cl.containsKey("ORDER") ? cl.get("ORDER") : "CB_H.CB_PATH");
        return sql.substring(0, spans.get(0)[0]) + out + (blockEnd < sql.length() && sql.charAt(blockEnd) != ')' ? " " : "")
                + sql.substring(blockEnd);
    }
}
