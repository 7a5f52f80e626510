package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.sql.error.SqlErrors;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The handler of a statement proxy: before the engine statement runs SQL, the connection's
 * context loads the REST tables the SQL names (with the values bound to a prepared statement's
 * parameters) or sends its change to the service. All other calls go to the engine statement.
 */
class StatementHandler implements InvocationHandler
{
    private final ConnectionContext context;
    private final Connection owner;
    private final Object target;
    /**
     * The SQL of a prepared statement, as the caller wrote it; null for a plain statement.
     */
    private final String sql;
    private final Map<Integer, Object> parameters = new TreeMap<Integer, Object>();
    private final List<String> batch = new ArrayList<String>();

    StatementHandler(ConnectionContext context, Connection owner, Object target, String sql) {
        this.context = context;
        this.owner = owner;
        this.target = target;
        this.sql = sql;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("getConnection") && method.getParameterCount() == 0) {
            return owner;
        }
        if (name.equals("unwrap") || name.equals("isWrapperFor")) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return name.equals("unwrap") ? proxy : Boolean.TRUE;
            }
            return pass(method, args);
        }
        if (target instanceof PreparedStatement && method.getDeclaringClass() != Object.class
                && name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
            parameters.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
        } else if (name.equals("clearParameters")) {
            parameters.clear();
        } else if (name.equals("addBatch")) {
            if (args == null) {
                batch.add(sql);
            } else {
                args[0] = context.rewrite((String) args[0]);
                batch.add((String) args[0]);
            }
        } else if (name.equals("clearBatch")) {
            batch.clear();
        } else if (name.equals("executeBatch") || name.equals("executeLargeBatch")) {
            List<String> statements = new ArrayList<String>(batch);
            batch.clear();
            return run(method, args, statements);
        } else if (name.startsWith("execute")) {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = context.rewrite((String) args[0]);
                return run(method, args, List.of((String) args[0]));
            }
            return run(method, args, List.of(sql));
        }
        return pass(method, args);
    }

    /**
     * Runs the statement with the context current on this thread. A change to a REST table is
     * answered by the service instead of the engine. Statements of one connection run one at a
     * time, so that one does not reload the tables another is reading.
     */
    private Object run(Method method, Object[] args, List<String> statements) throws Throwable {
        ConnectionContext previous = ConnectionContext.setCurrent(context);
        try {
            synchronized (context) {
                for (String text : statements) {
                    Integer count = context.prepare(text, parameters);
                    Class<?> type = method.getReturnType();
                    if (count != null && statements.size() == 1 && (type == int.class || type == long.class || type == boolean.class)) {
                        return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) Long.valueOf(count.longValue()) : count;
                    }
                }
                return pass(method, args);
            }
        } catch (RuntimeException ex) {
            throw SqlErrors.toSQLException(ex);
        } finally {
            ConnectionContext.setCurrent(previous);
        }
    }

    private Object pass(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
