/*
 * Lists the database kinds accepted in db-type. Each XML token is spelled exactly like its
 * constant, so the text AURORA_MYSQL unmarshals to AURORA_MYSQL, and the case must match.
 */
package com.hivemq.extensions.security.config.entity.realm.sql;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "db-type")
@XmlEnum
public enum SqlType {
    @XmlEnumValue("MYSQL")
    MYSQL,
    @XmlEnumValue("POSTGRES")
    POSTGRES,
    @XmlEnumValue("MSSQL")
    MSSQL,
    @XmlEnumValue("AZURE_SQL")
    AZURE_SQL,
    @XmlEnumValue("AURORA_POSTGRES")
    AURORA_POSTGRES,
    @XmlEnumValue("AURORA_MYSQL")
    AURORA_MYSQL
}
