// Stand-in for the host framework's persistence layer: connects the query builders to an H2 database through JDBC.
package com.me.devicemanagement.framework.server.util.query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class JdbcRunner {

    /** The DDL of the module's tables, at the root of the classpath. */
    private static final String SCHEMA = "wintre_schema.sql";
    /** The URLs whose tables this process has already created. */
    private static final Set<String> SCHEMA_RUN = new HashSet<>();
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private JdbcRunner() {
    }

    /** System property persistence.url, by default an H2 file database at SERVER_HOME/db/wintre. */
    public static String url() {
        String serverHome = Paths.get(System.getProperty("server.home", "server_home")).toAbsolutePath().normalize().toString();
        return System.getProperty("persistence.url", "jdbc:h2:file:" + Paths.get(serverHome, "db", "wintre"));
    }

    /** Opens a connection to the database; the first connection to a URL runs the schema. */
    public static Connection connect() throws SQLException {
        String url = url();
        Connection connection = DriverManager.getConnection(url);
        try {
            synchronized (SCHEMA_RUN) {
                if (! SCHEMA_RUN.contains(url)) {
                    runSchema(connection);
                    SCHEMA_RUN.add(url);
                }
            }
            return connection;
        } catch (SQLException | RuntimeException ex) {
            connection.close();
            throw ex;
        }
    }

    private static void runSchema(Connection connection) throws SQLException {
        String script;
        try (InputStream in = JdbcRunner.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("The schema " + SCHEMA + " is not on the classpath");
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new SQLException("Cannot read the schema " + SCHEMA, ex);
        }
        try (Statement statement = connection.createStatement()) {
            // The schema holds no string literals, so comments and statements split plainly.
            for (String sql : script.replaceAll("(?m)--.*$", "").split(";")) {
                if (! sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /** Prepares the SQL with its ? parameters bound in order. */
    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement;
        } catch (SQLException ex) {
            statement.close();
            throw ex;
        }
    }

    /**
     * A table or column name as it goes into the SQL text: only plain identifiers are accepted, and they are
     * quoted in the upper case that unquoted names fold to, so that names such as DAY are not read as keywords.
     */
    public static String name(String identifier) {
        if (identifier == null || ! NAME.matcher(identifier).matches()) {
            throw new IllegalArgumentException("Not a table or column name: " + identifier);
        }
        return '"' + identifier.toUpperCase(Locale.ROOT) + '"';
    }
}
