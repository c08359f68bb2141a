package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Stand-in for the Oracle database: a session (oracle.jdbc connection). The proxy passes every call
 * to the H2 connection, except that SQL text goes through {@link OracleSql#translate(String)} and
 * the statements created are wrapped by {@link StatementHandler} (PreparedStatement as
 * oracle.jdbc.OraclePreparedStatement, CallableStatement as oracle.jdbc.OracleCallableStatement).
 */
public class ConnectionHandler implements InvocationHandler {

    private final Connection target;
    private Connection proxy;

    private ConnectionHandler(Connection target) {
        this.target = target;
    }

    /** Wraps a raw H2 connection. */
    public static Connection wrap(Connection raw) {
        ConnectionHandler h = new ConnectionHandler(raw);
        h.proxy = (Connection) Proxy.newProxyInstance(ConnectionHandler.class.getClassLoader(),
                new Class<?>[] {Connection.class}, h);
        return h.proxy;
    }

    /** The H2 connection underneath. */
    Connection getTarget() {
        return target;
    }

    Connection getProxy() {
        return proxy;
    }

    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argc = args == null ? 0 : args.length;

        if (method.getDeclaringClass() == Object.class) {
            return ConnectionHandler.objectMethod(p, method, args);
        }
        if (name.equals("nativeSQL") && argc == 1) {
            return OracleSql.translate((String) args[0]);
        }
        if (name.equals("createStatement")) {
            Statement st = (Statement) call(method, args);
            return StatementHandler.wrap(this, st, null, StatementHandler.PLAIN);
        }
        if (name.startsWith("prepare") && argc >= 1) {
            DbLinks.installLinked(target, (String) args[0]);
        }
        if (name.equals("prepareStatement") && argc >= 1) {
            String sql = OracleSql.translate((String) args[0]);
            Object[] a = args.clone();
            a[0] = sql;
            PreparedStatement ps = (PreparedStatement) call(method, a);
            return StatementHandler.wrap(this, ps, sql, StatementHandler.PREPARED);
        }
        if (name.equals("prepareCall") && argc >= 1) {
            String sql = OracleSql.translate((String) args[0]);
            Object[] a = args.clone();
            a[0] = sql;
            CallableStatement cs = (CallableStatement) call(method, a);
            return StatementHandler.wrap(this, cs, sql, StatementHandler.CALLABLE);
        }
        if (name.equals("close") && !target.isClosed() && !target.getAutoCommit()) {
            // Oracle's driver commits what is left open when the connection is closed.
            target.commit();
        }
        return call(method, args);
    }

    /** equals, hashCode and toString of a proxy of this package: by identity. */
    static Object objectMethod(Object p, Method method, Object[] args) {
        if (method.getName().equals("equals")) {
            return Boolean.valueOf(p == args[0]);
        }
        if (method.getName().equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(p));
        }
        return "OracleStub@" + Integer.toHexString(System.identityHashCode(p));
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
