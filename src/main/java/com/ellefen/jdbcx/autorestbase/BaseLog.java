/*
 * Reaches the Spy logging library's SpyLoggerForDataSource only through reflection. A static
 * initializer resolves the class and its init, println, sqlException and setOptions methods once,
 * and the static helpers invoke them on a logger object passed around as a plain Object.
 * Connection and pooled-connection wrapping, by contrast, construct SpyConnection and
 * SpyPooledConnection directly. Every helper treats a null logger as logging turned off and
 * returns its input unchanged or does nothing.
 */
package com.ellefen.jdbcx.autorestbase;

import com.ellefen.jdbc.autorestbase.BaseConnection;
import com.ellefen.jdbcspyautorest.SpyConnection;
import com.ellefen.jdbcspyautorest.SpyLogger;
import com.ellefen.jdbcspyautorest.SpyLoggerForDataSource;
import com.ellefen.jdbcspyautorest.SpyPooledConnection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Provides methods to call into the Spy logging product.
 */
class BaseLog
{
  private final static String footprint = "$Revision: #4 $"; //$NON-NLS-1$

  /**
   * Type and method names are kept as strings so the classes are resolved with Class.forName and
   * getMethod when this class initializes.
   */
  static String dataSourceClassName = "javax.sql.DataSource";
  static String spyLoggerForDataSourceClassName = "com.ellefen.jdbcspyautorest.SpyLoggerForDataSource";
  static String stringClassName = "java.lang.String";
  static String throwableClassName = "java.lang.Throwable";
  static String propertiesClassName = "java.util.Properties";

  static String initMethodname = "init";
  static String spyLoggerForDataSourcePrintlnMethodname = "println";
  static String spyLoggerForDataSourceSqlExceptionMethodname = "sqlException";
  static String spyLoggerForDataSourceSetOptionsMethodname = "setOptions";

  static Class spyLoggerForDataSourceClass = null;
  static Method spyLoggerForDataSourceInitMethod = null;
  static Method spyLoggerForDataSourcePrintlnMethod = null;
  static Method spyLoggerForDataSourceSQLExceptionMethod = null;
  static Method spyLoggerForDataSourceSetOptionsMethod = null;

  static {
    // A lookup failure prints only the exception message to standard output; fields resolved
    // before the failure keep their values and the rest stay null, so later invocations through
    // them throw inside the helpers' catch blocks.
    try {
      spyLoggerForDataSourceClass = Class.forName(spyLoggerForDataSourceClassName);
      Class p1 = Class.forName(dataSourceClassName);
      Class[] p1c = { p1 };
      spyLoggerForDataSourceInitMethod = spyLoggerForDataSourceClass.getMethod(initMethodname, p1c);

      Class p2 = Class.forName(stringClassName);
      Class[] p2c = { p2 };
      spyLoggerForDataSourcePrintlnMethod = spyLoggerForDataSourceClass.getMethod(
          spyLoggerForDataSourcePrintlnMethodname, p2c);

      Class p3 = Class.forName(throwableClassName);
      Class[] p3c = { p3 };
      spyLoggerForDataSourceSQLExceptionMethod = spyLoggerForDataSourceClass.getMethod(
          spyLoggerForDataSourceSqlExceptionMethodname, p3c);

      Class p4 = Class.forName(propertiesClassName);
      Class[] p4c = { p4 };
      spyLoggerForDataSourceSetOptionsMethod = spyLoggerForDataSourceClass.getMethod(
          spyLoggerForDataSourceSetOptionsMethodname, p4c);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Create SpyLoggerForDataSource using reflection.
   */
  static Object GetSpyLoggerForDataSource(BaseDataSource baseDataSource, String options)
  {
    // Constructs the logger with its no-argument constructor, initializes it with the data source,
    // then applies options only when the string is non-null and non-empty, passing the result of
    // parseOptions to setOptions; exceptions are swallowed, so an unresolved class yields null.
    Object spyLoggerForDataSource = null;
    try {
      spyLoggerForDataSource = spyLoggerForDataSourceClass.newInstance();

      Object[] oDataSource = { baseDataSource };
      spyLoggerForDataSourceInitMethod.invoke(spyLoggerForDataSource, oDataSource);

      if ((options != null) && (options.length() != 0)) {
        Object[] oOptions = { BaseConnection.parseOptions(options) };
        spyLoggerForDataSourceSetOptionsMethod.invoke(spyLoggerForDataSource, oOptions);

      }

    } catch (Exception e) {
    }
    return spyLoggerForDataSource;
  }

  /**
   * Calling println using reflection.
   */
  static void Println(Object spyLoggerForDataSource, String tracetext)
  {
    try {
      Object[] otracetext = { tracetext };
      // A null logger skips the call, and any exception from the reflective println is discarded
      // so tracing does not raise an error to the caller.
      if (spyLoggerForDataSource != null) {
        spyLoggerForDataSourcePrintlnMethod.invoke(spyLoggerForDataSource, otracetext);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Calling sqlException using reflection.
   */
  static SQLException GetSqlException(Object spyLoggerForDataSource, SQLException x)
  {
    if(spyLoggerForDataSource == null) {
       return x;
    }
    SQLException newX = x;
    // If the reflective call fails, x itself is returned.
    try {
      Object[] oX = { x };
      // The logger's sqlException result replaces x; the cast assumes an SQLException comes back,
      // and a ClassCastException there is caught too, leaving x as the result.
      newX = (SQLException) spyLoggerForDataSourceSQLExceptionMethod.invoke(spyLoggerForDataSource,
          oX);
    } catch (Exception e) {
    }

    return newX;
  }

  /**
   * Returns a new SpyConnection instance, if spyLogger is not null.
   */
  static Connection GetSpyConnection(Connection conn, Object spyLogger)
  {
    
    if(spyLogger == null) {
       return conn;
    }

    Connection spyConn = null;
    try {
      // The logger must be a SpyLogger; any other object makes the cast fail inside the try, which
      // returns null rather than the unwrapped conn.
      spyConn = new SpyConnection(conn, (SpyLogger)spyLogger);
    } catch (Exception e) {
      // Return null for the connection.
    }
    return spyConn;
  }
  
  /**
   * Returns a new SpyPooledConnection instance, if spyLogger is not null.
   */
  static PooledConnection GetSpyPooledConnection(PooledConnection conn, Object spyLoggerForDataSource)
  {
    if(spyLoggerForDataSource == null) {
       return conn;
    }

    SpyPooledConnection spyConn = null;
    try {
      // Here the logger is cast to SpyLoggerForDataSource, the type GetSpyLoggerForDataSource
      // creates, whereas GetSpyConnection expects a SpyLogger.
      spyConn = new SpyPooledConnection(conn, (SpyLoggerForDataSource)spyLoggerForDataSource);
    } catch (Exception e) {
      // Return null for the pooled connection.
    }
    return spyConn;
  }

}
