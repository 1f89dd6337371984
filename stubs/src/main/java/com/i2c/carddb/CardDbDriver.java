/*
 * STAND-IN for the Informix server that holds the card database, which can't run here.
 * A JDBC driver for URLs jdbc:carddb:NAME: each NAME is an in-memory H2 database, made on first
 * connect from the schema (com/i2c/transferapi/cards.sql), the stored procedures (Procedures) and
 * the sample data (com/i2c/carddb/sample.sql). It takes TransferAPI's Informix SQL as it is:
 * EXECUTE PROCEDURE name(args), named arguments included, becomes CALL name(args), and Today
 * becomes CURRENT_DATE; nothing else is rewritten.
 */
package com.i2c.carddb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CardDbDriver implements Driver {

    public static final String PREFIX = "jdbc:carddb:";
    private static final Pattern EXECUTE_PROCEDURE = Pattern.compile("^\\s*execute\\s+procedure\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAMED_ARGUMENT = Pattern.compile("([(,])\\s*[A-Za-z_]\\w*\\s*=");
    private static final Pattern TODAY = Pattern.compile("\\btoday\\b", Pattern.CASE_INSENSITIVE);
    private static final Set<String> made = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new CardDbDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = url.substring(PREFIX.length());
        // Data lives only in memory and is lost when the JVM ends, unlike the Informix server,
        // which keeps it. DB_CLOSE_DELAY=-1 keeps it across connections until then.
        Connection conn = new org.h2.Driver().connect("jdbc:h2:mem:" + name + ";MODE=LEGACY;DB_CLOSE_DELAY=-1", new Properties());
        synchronized (made) {
            if (made.add(name)) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("RUNSCRIPT FROM 'classpath:/com/i2c/transferapi/cards.sql'");
                    for (Method m : Procedures.class.getDeclaredMethods()) {
                        if (Modifier.isPublic(m.getModifiers())) {
                            stmt.execute("CREATE ALIAS " + m.getName() + " FOR \"" + Procedures.class.getName() + "." + m.getName() + "\"");
                        }
                    }
                    stmt.execute("RUNSCRIPT FROM 'classpath:/com/i2c/carddb/sample.sql'");
                }
            }
        }
        return (Connection) wrap(Connection.class, conn);
    }

    /**
     * Rewrites the Informix forms that H2 lacks, outside quoted strings.
     */
    static String rewrite(String sql) {
        String[] parts = sql.split("'", -1);
        boolean call = EXECUTE_PROCEDURE.matcher(parts[0]).lookingAt();
        for (int i = 0; i < parts.length; i += 2) {
            String part = i == 0 ? EXECUTE_PROCEDURE.matcher(parts[0]).replaceFirst("CALL ") : parts[i];
            if (call) {
                part = NAMED_ARGUMENT.matcher(part).replaceAll("$1");
            }
            parts[i] = TODAY.matcher(part).replaceAll("CURRENT_DATE");
        }
        return String.join("'", parts);
    }

    /**
     * A connection or statement whose SQL arguments are rewritten; statements it makes are wrapped too.
     */
    private static Object wrap(Class<?> type, Object target) {
        return Proxy.newProxyInstance(CardDbDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object ret = method.invoke(target, args);
                return method.getName().equals("createStatement") ? wrap(Statement.class, ret) : ret;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.i2c.carddb");
    }
}
