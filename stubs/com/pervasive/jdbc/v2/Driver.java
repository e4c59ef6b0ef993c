// Stand-in for the Pervasive PSQL JDBC driver: hands jdbc:pervasive: connections on to the H2 TCP server that stands in for the database engine (com.pervasive.PervasiveServer).
package com.pervasive.jdbc.v2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver
{
    static final String PREFIX = "jdbc:pervasive:";

    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    // jdbc:pervasive://host[:port]/DBNAME[;option=value...] -> jdbc:h2:tcp://host:port/DBNAME with H2's settings for the queries as Sage's database takes them
    static String toH2Url(String url)
    {
        String rest = url.substring(PREFIX.length());
        if (rest.startsWith("//"))
        {
            rest = rest.substring(2);
        }
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0)
        {
            rest = rest.substring(0, semicolon);
        }
        int slash = rest.indexOf('/');
        String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
        String dbName = slash >= 0 ? rest.substring(slash + 1) : "";
        if (hostPort.indexOf(':') < 0)
        {
            hostPort += ":1583";
        }
        return "jdbc:h2:tcp://" + hostPort + "/" + dbName + ";DATABASE_TO_UPPER=FALSE";
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        try
        {
            return (Connection)wrap(new org.h2.Driver().connect(toH2Url(url), info), Connection.class);
        }
        catch (SQLException ex)
        {
            // A wrong user or password (SQL state 28000) fails in Pervasive's words, which ODBCConnector.getDbConnection looks for
            if ("28000".equals(ex.getSQLState()))
            {
                throw new SQLException("Invalid user authorization specification", ex.getSQLState(), ex);
            }
            throw ex;
        }
    }

    // Pervasive names a result column by its alias (SELECT a AS b gives "b" from getColumnName), which ODBCConnector.resultSetToXml relies on;
    // H2 gives the alias only as the column label, so the connection's statements, result sets and their metadata are passed through a proxy that asks for the label
    static Object wrap(Object target, Class<?> type)
    {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
        {
            Method called = method;
            if (type == ResultSetMetaData.class && method.getName().equals("getColumnName"))
            {
                called = ResultSetMetaData.class.getMethod("getColumnLabel", int.class);
            }
            Object result;
            try
            {
                result = called.invoke(target, args);
            }
            catch (InvocationTargetException ex)
            {
                throw ex.getCause();
            }
            Class<?> returned = called.getReturnType();
            if (result != null && (returned == Statement.class || returned == ResultSet.class || returned == ResultSetMetaData.class))
            {
                return wrap(result, returned);
            }
            return result;
        });
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 2;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
