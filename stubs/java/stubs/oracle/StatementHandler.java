package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the Oracle database: a statement of the Oracle driver. The proxy implements
 * java.sql.Statement + oracle.jdbc.OracleStatement, java.sql.PreparedStatement +
 * oracle.jdbc.OraclePreparedStatement, or java.sql.CallableStatement +
 * oracle.jdbc.OracleCallableStatement, and passes the calls to the H2 statement, except:
 * <ul>
 * <li>SQL given to execute*, executeQuery, executeUpdate and addBatch goes through
 * {@link OracleSql#translate(String)};</li>
 * <li>executeQuery accepts any statement, as Oracle's driver does: an UPDATE, DELETE, INSERT or
 * DDL is run and an empty result set returned;</li>
 * <li>result sets are wrapped by {@link ResultSetHandler} (oracle.jdbc.OracleResultSet);</li>
 * <li>the parameters bound are recorded, so a LOB read by SELECT col FROM t WHERE ... FOR UPDATE
 * can write itself back with the same WHERE clause (see {@link LobLocator});</li>
 * <li>Oracle-only tuning calls (defineParameterType) are
 * accepted and ignored; other Oracle-only methods throw SQLFeatureNotSupportedException.</li>
 * </ul>
 */
public class StatementHandler implements InvocationHandler {

    static final int PLAIN = 0;
    static final int PREPARED = 1;
    static final int CALLABLE = 2;

    /** Oracle-only void methods that only tune the driver: ignored. */
    private static final Set<String> NO_OPS = new HashSet<String>(Arrays.asList(new String[] {
        "defineParameterType"}));

    private static final Set<String> EXECUTE_WITH_SQL = new HashSet<String>(Arrays.asList(new String[] {
        "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"}));

    private final ConnectionHandler conn;
    private final Statement target;
    /** Translated SQL of a prepared or callable statement; null for a plain statement. */
    private final String sql;
    private final int kind;
    private Statement proxy;

    /** Bound parameters by index: {Method called on the H2 statement, its arguments}. */
    private final Map<Integer, Object[]> params = new TreeMap<Integer, Object[]>();

    /** SQL of the last execution, to know whether its result set came from SELECT ... FOR UPDATE. */
    private String lastSql;
    private ResultSet lastTargetRs;
    private ResultSet lastProxyRs;

    private StatementHandler(ConnectionHandler conn, Statement target, String sql, int kind) {
        this.conn = conn;
        this.target = target;
        this.sql = sql;
        this.kind = kind;
        this.lastSql = sql;
    }

    static Statement wrap(ConnectionHandler conn, Statement target, String sql, int kind) {
        StatementHandler h = new StatementHandler(conn, target, sql, kind);
        Class<?>[] interfaces;
        if (kind == CALLABLE) {
            interfaces = new Class<?>[] {CallableStatement.class, oracle.jdbc.OracleCallableStatement.class};
        } else if (kind == PREPARED) {
            interfaces = new Class<?>[] {PreparedStatement.class, oracle.jdbc.OraclePreparedStatement.class};
        } else {
            interfaces = new Class<?>[] {Statement.class, oracle.jdbc.OracleStatement.class};
        }
        h.proxy = (Statement) Proxy.newProxyInstance(StatementHandler.class.getClassLoader(), interfaces, h);
        return h.proxy;
    }

    Statement getProxy() {
        return proxy;
    }

    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argc = args == null ? 0 : args.length;
        Class<?> declaring = method.getDeclaringClass();

        if (declaring == Object.class) {
            return ConnectionHandler.objectMethod(p, method, args);
        }
        if (name.equals("getConnection") && argc == 0) {
            return conn.getProxy();
        }
        if (declaring.getName().startsWith("oracle.")) {
            return oracleOnly(method, args);
        }

        // SQL given with the call: translate it.
        if (argc >= 1 && args[0] instanceof String && EXECUTE_WITH_SQL.contains(name)) {
            args = args.clone();
            DbLinks.installLinked(conn.getTarget(), (String) args[0]);
            args[0] = OracleSql.translate((String) args[0]);
        }

        if (name.equals("executeQuery")) {
            String q;
            boolean hasResult;
            if (argc == 0) {
                q = sql;
                hasResult = ((PreparedStatement) target).execute();
            } else {
                q = (String) args[0];
                hasResult = target.execute(q);
            }
            lastSql = q;
            if (hasResult) {
                return wrapResult(target.getResultSet(), q);
            }
            // An UPDATE / DELETE / DDL through executeQuery: Oracle's driver runs it and returns
            // an empty result set.
            return wrapResult(new org.h2.tools.SimpleResultSet(), null);
        }
        if (name.equals("execute") || name.equals("executeUpdate") || name.equals("executeLargeUpdate")) {
            lastSql = argc == 0 ? sql : (String) args[0];
            return call(method, args);
        }
        if (name.equals("getResultSet") && argc == 0) {
            ResultSet rs = target.getResultSet();
            if (rs == null) {
                return null;
            }
            if (rs == lastTargetRs) {
                return lastProxyRs;
            }
            return wrapResult(rs, lastSql);
        }
        if (name.equals("getGeneratedKeys") && argc == 0) {
            ResultSet rs = target.getGeneratedKeys();
            return rs == null ? null : ResultSetHandler.wrap(this, rs, null);
        }
        if (name.equals("clearParameters")) {
            params.clear();
            return call(method, args);
        }
        if (kind != PLAIN && name.startsWith("set") && argc >= 2
                && method.getParameterTypes()[0] == int.class) {
            return bind(method, args);
        }
        return call(method, args);
    }

    private ResultSet wrapResult(ResultSet rs, String query) throws SQLException {
        LobLocator locator = null;
        if (query != null) {
            locator = LobLocator.forSelect(conn.getTarget(), query, new ArrayList<Object[]>(params.values()));
        }
        ResultSet wrapped = ResultSetHandler.wrap(this, rs, locator);
        lastTargetRs = rs;
        lastProxyRs = wrapped;
        return wrapped;
    }

    /** Binds a parameter on the H2 statement and records the binding. */
    private Object bind(Method method, Object[] args) throws Throwable {
        Object result = call(method, args);
        params.put((Integer) args[0], new Object[] {method, args});
        return result;
    }

    /** Methods declared only by the oracle.jdbc interfaces: the tuning calls are ignored. */
    private Object oracleOnly(Method method, Object[] args) throws Throwable {
        if (NO_OPS.contains(method.getName())) {
            return null;
        }
        throw new SQLFeatureNotSupportedException("Oracle-only method not provided by the stand-in: "
                + method.getDeclaringClass().getName() + "." + method.getName());
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
