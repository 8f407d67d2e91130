/*
 * Empty base type for preprocessor configuration entities; JAXB maps only annotated members.
 */
package com.hivemq.extensions.security.config.entity.preprocessor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class PreprocessorEntity {

}
