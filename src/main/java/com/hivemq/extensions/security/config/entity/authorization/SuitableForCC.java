package com.hivemq.extensions.security.config.entity.authorization;

/**
 * Marks every {@link AuthorizationManagerEntity} that is suitable for CC.
 */
public interface SuitableForCC {

}
