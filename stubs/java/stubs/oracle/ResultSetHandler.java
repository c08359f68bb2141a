package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Stand-in for the Oracle database: a result set of the Oracle driver (oracle.jdbc.OracleResultSet).
 * The proxy passes every java.sql.ResultSet call to the H2 result set. getBLOB / getCLOB (by index
 * or by name) read the whole value and return a {@link StubBLOB} / {@link StubCLOB} holding it, so
 * it stays readable after the statement is closed; a NULL column gives null. When the query was
 * SELECT col FROM table WHERE ... [FOR UPDATE], the LOB also writes back to its row (see
 * {@link LobLocator}). Other Oracle-only getters throw SQLFeatureNotSupportedException.
 */
public class ResultSetHandler implements InvocationHandler {

    private final StatementHandler owner;
    private final ResultSet target;
    private final LobLocator locator;

    private ResultSetHandler(StatementHandler owner, ResultSet target, LobLocator locator) {
        this.owner = owner;
        this.target = target;
        this.locator = locator;
    }

    static ResultSet wrap(StatementHandler owner, ResultSet target, LobLocator locator) {
        ResultSetHandler h = new ResultSetHandler(owner, target, locator);
        return (ResultSet) Proxy.newProxyInstance(ResultSetHandler.class.getClassLoader(),
                new Class<?>[] {ResultSet.class, oracle.jdbc.OracleResultSet.class}, h);
    }

    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argc = args == null ? 0 : args.length;
        Class<?> declaring = method.getDeclaringClass();

        if (declaring == Object.class) {
            return ConnectionHandler.objectMethod(p, method, args);
        }
        if (name.equals("getStatement") && argc == 0) {
            return owner == null ? null : owner.getProxy();
        }
        if (name.equals("getBLOB") && argc == 1) {
            byte[] value;
            if (args[0] instanceof Integer) {
                value = target.getBytes(((Integer) args[0]).intValue());
            } else {
                value = target.getBytes((String) args[0]);
            }
            return value == null ? null : new StubBLOB(value, locator == null ? null : locator.atRow(target.getRow()));
        }
        if (name.equals("getCLOB") && argc == 1) {
            String value;
            if (args[0] instanceof Integer) {
                value = target.getString(((Integer) args[0]).intValue());
            } else {
                value = target.getString((String) args[0]);
            }
            return value == null ? null : new StubCLOB(value, locator == null ? null : locator.atRow(target.getRow()));
        }
        if (declaring.getName().startsWith("oracle.")) {
            throw new SQLFeatureNotSupportedException("Oracle-only method not provided by the stand-in: "
                    + declaring.getName() + "." + name);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
