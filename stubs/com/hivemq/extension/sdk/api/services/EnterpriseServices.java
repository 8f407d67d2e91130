/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

/** Services that only an enterprise host offers; asking a host without them throws. */
public final class EnterpriseServices {

    private static ControlCenterService controlCenterService;

    private EnterpriseServices() {
    }

    public static void install(final ControlCenterService service) {
        controlCenterService = service;
    }

    public static ControlCenterService controlCenterService() {
        if (controlCenterService == null) {
            throw new UnsupportedOperationException("This host offers no Control Center service.");
        }
        return controlCenterService;
    }
}
