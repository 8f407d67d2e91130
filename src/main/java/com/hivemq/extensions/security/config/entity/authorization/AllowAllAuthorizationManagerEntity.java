/*
 * Configuration element allow-all-authorization-manager: an authorization manager with no settings
 * beyond the inherited name.
 */
package com.hivemq.extensions.security.config.entity.authorization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "allow-all-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class AllowAllAuthorizationManagerEntity extends AuthorizationManagerEntity {

}
