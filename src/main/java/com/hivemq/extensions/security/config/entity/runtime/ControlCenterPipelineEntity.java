/*
 * A pipeline bound from a control-center-pipeline element, with no members beyond those it
 * inherits.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "control-center-pipeline")
public class ControlCenterPipelineEntity extends PipelineEntity {
}
