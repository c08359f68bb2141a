package stubs.oracle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: Oracle Text (CTXSYS), which H2 lacks.
 * Called from {@link OracleSql#translate(String)}.
 * <ul>
 * <li><code>CONTAINS(col, query [, label])</code> becomes <code>OT_CONTAINS(col, query)</code>, the
 * function {@link #contains(String, String)} (the schema creates the alias OT_CONTAINS).</li>
 * <li><code>SCORE(label)</code> becomes the same call as the CONTAINS with that label; in the select
 * list it keeps Oracle's column name <code>SCORE(label)</code>. So that the query parameter can
 * be used twice, every <code>?</code> of such a statement is numbered (<code>?1</code>,
 * <code>?2</code>, ...), which keeps the binding positions.</li>
 * </ul>
 */
public class OracleText {

    private static final Pattern CONTAINS = Pattern.compile("(?i)\\bCONTAINS\\s*\\(");
    private static final Pattern SCORE = Pattern.compile("(?i)\\bSCORE\\s*\\(\\s*(\\d+)\\s*\\)");
    private static final Pattern SELECT_ITEM_END = Pattern.compile("(?i)\\s*(,|FROM\\b)");
    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\b");

    private OracleText() {
    }

    /** Rewrites CONTAINS and SCORE; other SQL comes back unchanged. */
    static String rewrite(String sql) {
        String s = sql;
        if (s.toUpperCase(Locale.ROOT).indexOf("CONTAINS") < 0) {
            return s;
        }
        if (SCORE.matcher(OracleSql.maskLiterals(s)).find()) {
            s = numberParameters(s);
        }
        // label -> "col, query" of the CONTAINS carrying it
        List<String[]> labels = new ArrayList<String[]>();
        StringBuilder out = new StringBuilder();
        String masked = OracleSql.maskLiterals(s);
        Matcher m = CONTAINS.matcher(masked);
        int last = 0;
        while (m.find(last)) {
            List<Integer> commas = new ArrayList<Integer>();
            int depth = 0;
            int end = m.end();
            for (; end < masked.length(); end++) {
                char c = masked.charAt(end);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && depth-- == 0) {
                    break;
                } else if (c == ',' && depth == 0) {
                    commas.add(Integer.valueOf(end));
                }
            }
            int argsEnd = commas.size() > 1 ? commas.get(1).intValue() : end;
            String args = s.substring(m.end(), argsEnd).trim();
            if (commas.size() > 1) {
                labels.add(new String[] {s.substring(argsEnd + 1, end).trim(), args});
            }
            out.append(s, last, m.start()).append("OT_CONTAINS(").append(args);
            last = end;
        }
        s = out.append(s.substring(last)).toString();
        if (labels.isEmpty()) {
            return s;
        }
        masked = OracleSql.maskLiterals(s);
        Matcher f = FROM.matcher(masked);
        int from = f.find() ? f.start() : masked.length();
        m = SCORE.matcher(masked);
        out = new StringBuilder();
        last = 0;
        while (m.find()) {
            String args = null;
            for (String[] l : labels) {
                if (l[0].equals(m.group(1))) {
                    args = l[1];
                }
            }
            if (args == null) {
                continue;
            }
            out.append(s, last, m.start()).append("OT_CONTAINS(").append(args).append(')');
            Matcher next = SELECT_ITEM_END.matcher(masked).region(m.end(), masked.length());
            if (m.start() < from && next.lookingAt()) {
                out.append(" AS \"SCORE(").append(m.group(1)).append(")\"");
            }
            last = m.end();
        }
        return out.append(s.substring(last)).toString();
    }

    /** Numbers the parameters: the n-th ? outside literals and comments becomes ?n. */
    private static String numberParameters(String sql) {
        String masked = OracleSql.maskLiterals(sql);
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int i = 0; i < sql.length(); i++) {
            out.append(sql.charAt(i));
            if (masked.charAt(i) == '?') {
                out.append(++n);
            }
        }
        return out.toString();
    }

    /**
     * The score (0 to 100) of a text for an Oracle Text query, 0 when it does not match. Words are
     * runs of letters and digits, compared without case. The query is alternatives joined by OR
     * or |, each of terms joined by AND or &amp;; a term is a phrase, its words following each
     * other in the text; % in a word stands for any characters, _ for one. Each occurrence of a
     * phrase scores 10; AND takes the lowest score of its terms, OR the highest.
     */
    public static int contains(String text, String query) {
        if (text == null || query == null) {
            return 0;
        }
        List<String> words = words(text, false);
        int best = 0;
        for (String alternative : query.split("(?i)\\s+OR\\s+|\\|")) {
            int score = Integer.MAX_VALUE;
            for (String term : alternative.split("(?i)\\s+AND\\s+|&")) {
                List<String> phrase = words(term, true);
                if (phrase.isEmpty()) {
                    continue;
                }
                List<Pattern> patterns = new ArrayList<Pattern>();
                for (String w : phrase) {
                    patterns.add(Pattern.compile(Pattern.quote(w).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")));
                }
                int hits = 0;
                for (int i = 0; i + patterns.size() <= words.size(); i++) {
                    int j = 0;
                    while (j < patterns.size() && patterns.get(j).matcher(words.get(i + j)).matches()) {
                        j++;
                    }
                    if (j == patterns.size()) {
                        hits++;
                    }
                }
                score = Math.min(score, hits);
            }
            if (score != Integer.MAX_VALUE) {
                best = Math.max(best, score);
            }
        }
        return Math.min(100, best * 10);
    }

    private static List<String> words(String text, boolean wildcards) {
        List<String> words = new ArrayList<String>();
        StringBuilder w = new StringBuilder();
        String up = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i <= up.length(); i++) {
            char c = i < up.length() ? up.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c) || (wildcards && (c == '%' || c == '_'))) {
                w.append(c);
            } else if (w.length() > 0) {
                words.add(w.toString());
                w.setLength(0);
            }
        }
        return words;
    }
}
