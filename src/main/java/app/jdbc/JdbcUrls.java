/*
 * Maps a realm's database type to its JDBC URL and driver class name, the two values
 * DriverClassLoader puts into each Hikari pool. Both methods switch on the same groups of types.
 * The Aurora variants share the Postgres and MySQL formats, and Azure SQL shares the SQL Server
 * one. Any other type throws IllegalStateException.
 */
package app.jdbc;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.sql.DbConfigurationEntity;

public class JdbcUrls {

    public static @NotNull String buildJdbcUrl(final DbConfigurationEntity config) {
        switch (config.getDbType()) {
            case POSTGRES:
            case AURORA_POSTGRES:
                return buildPostgresUrl(config);
            case MYSQL:
            case AURORA_MYSQL:
                return buildMysqlUrl(config);
            case MSSQL:
            case AZURE_SQL:
                return buildSqlServerUrl(config);

            default:
                throw new IllegalStateException("unknown db type");
        }
    }

    public static @NotNull String driverClassName(final @NotNull DbConfigurationEntity config) {
        switch (config.getDbType()) {
            case POSTGRES:
            case AURORA_POSTGRES:
                // These class names must match classes inside the jars that DriverClassLoader adds
                // from drivers/jdbc.
                return "org.postgresql.Driver";
            case MYSQL:
            case AURORA_MYSQL:
                return "com.mysql.cj.jdbc.Driver";
            case MSSQL:
            case AZURE_SQL:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";

            default:
                throw new IllegalStateException("unknown db type");
        }
    }

    private static @NotNull String buildPostgresUrl(final @NotNull DbConfigurationEntity config) {
        return "jdbc:postgresql://" + config.getDbHost() + ":" + config.getDbPort() + "/" + config.getDbName();
    }

    private static @NotNull String buildMysqlUrl(final @NotNull DbConfigurationEntity config) {
        return "jdbc:mysql://" + config.getDbHost() + ":" + config.getDbPort() + "/" + config.getDbName();
    }

    private static @NotNull String buildSqlServerUrl(final @NotNull DbConfigurationEntity config) {
        return "jdbc:sqlserver://" + config.getDbHost() + ":" + config.getDbPort() + ";databaseName=" + config.getDbName();
    }
}
