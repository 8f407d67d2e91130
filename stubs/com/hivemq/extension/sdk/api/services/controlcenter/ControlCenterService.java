/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.controlcenter;

/** Holds the authenticator that the host asks for each Control Center login. */
public class ControlCenterService {

    private volatile ControlCenterAuthenticator authenticator;

    public void setAuthenticator(final ControlCenterAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public ControlCenterAuthenticator getAuthenticator() {
        return authenticator;
    }
}
