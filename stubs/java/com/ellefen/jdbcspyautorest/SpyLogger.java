/*
 * Stand-in for the JDBC spy's SpyLogger, which is outside code not shipped with this project.
 * It holds what BaseLog and the other spy classes use: the options, println, sqlException, and the
 * spying of JDBC objects, whose calls and results it writes to the log the "log" option names.
 */
package com.ellefen.jdbcspyautorest;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Properties;

public class SpyLogger {
	private Properties options = new Properties();
	private PrintWriter out;
	private int objects;
	String header;

	/**
	 * The "log" option is System.out (the default), System.err or a file path, written as
	 * "(file)path"; a file is appended to.
	 */
	public void setOptions(Properties options) {
		this.options = options;
	}

	public synchronized void println(String text) {
		if (out == null) {
			String log = options.getProperty("log", "System.out");
			if (log.equals("System.out")) {
				out = new PrintWriter(System.out);
			} else if (log.equals("System.err")) {
				out = new PrintWriter(System.err);
			} else {
				try {
					out = new PrintWriter(new FileWriter(log.startsWith("(file)") ? log.substring(6) : log, true));
				} catch (IOException e) {
					out = new PrintWriter(System.err);
				}
			}
			if (header != null) {
				out.println(header);
			}
		}
		out.println(text);
		out.flush();
	}

	/**
	 * Logs the exception and returns it as an SQLException.
	 */
	public SQLException sqlException(Throwable t) {
		SQLException x = t instanceof SQLException ? (SQLException) t : new SQLException(t);
		println("spy>> *** SQLException caught *** [SQLState=" + x.getSQLState() + ", ErrorCode=" + x.getErrorCode() + "] " + x.getMessage());
		return x;
	}

	/**
	 * A proxy of the interface that logs each call of the target with its arguments, then "OK" with
	 * the result or the exception. The java.sql objects the calls return are spied as well.
	 */
	<T> T spy(Class<T> type, T target) {
		String label;
		synchronized (this) {
			label = type.getSimpleName() + "[" + (++objects) + "]";
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.invoke(target, args);
			}
			StringBuilder call = new StringBuilder("spy>> ").append(label).append('.').append(method.getName()).append('(');
			for (int i = 0; args != null && i < args.length; i++) {
				call.append(i == 0 ? "" : ", ").append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
			}
			println(call.append(')').toString());
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof SQLException ? sqlException(e.getCause()) : e.getCause();
			}
			result = spyResult(method, result);
			println(method.getReturnType() == void.class ? "spy>> OK" : "spy>> OK (" + result + ")");
			return result;
		}));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object spyResult(Method method, Object result) {
		Class type = method.getReturnType();
		return result != null && type.isInterface() && type.getName().startsWith("java.sql.") ? spy(type, result) : result;
	}
}
