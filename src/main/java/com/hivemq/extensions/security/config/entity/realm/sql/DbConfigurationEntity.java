/*
 * Binds a configuration element to the database connection settings of an SQL realm: the database
 * kind from SqlType, plus name, host, port and login credentials, each taken from a required db-*
 * child element. No field has an initializer, so each stays null until JAXB or a setter fills it.
 * Getters and setters exist for every field, letting code build or adjust the settings after
 * parsing.
 */
package com.hivemq.extensions.security.config.entity.realm.sql;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "configuration")
public class DbConfigurationEntity {

    /**
     * The element text must match one of SqlType's XML values, for example POSTGRES.
     */
    @XmlElement(name = "db-type",
            required = true)
    @NotNull
    private SqlType dbType;

    @XmlElement(name = "db-name",
            required = true)
    @NotNull
    private String dbName;

    @XmlElement(name = "db-host",
            required = true)
    @NotNull
    private String dbHost;

    /**
     * Stored boxed; getDbPort unboxes it to an int, and setDbPort boxes the int it receives.
     */
    @XmlElement(name = "db-port",
            required = true)
    @NotNull
    private Integer dbPort;

    @XmlElement(name = "db-username",
            required = true)
    @NotNull
    private String dbUsername;

    @XmlElement(name = "db-password",
            required = true)
    @NotNull
    private String dbPassword;

    @NotNull
    public SqlType getDbType() {
        return dbType;
    }

    @NotNull
    public String getDbName() {
        return dbName;
    }

    @NotNull
    public String getDbHost() {
        return dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    @NotNull
    public String getDbPassword() {
        return dbPassword;
    }

    @NotNull
    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbType(@NotNull final SqlType dbType) {
        this.dbType = dbType;
    }

    public void setDbName(@NotNull final String dbName) {
        this.dbName = dbName;
    }

    public void setDbHost(@NotNull final String dbHost) {
        this.dbHost = dbHost;
    }

    public void setDbPort(final int port) {
        this.dbPort = port;
    }

    public void setDbPassword(@NotNull final String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public void setDbUsername(@NotNull final String dbUsername) {
        this.dbUsername = dbUsername;
    }
}
