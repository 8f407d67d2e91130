/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.client.parameter;

import java.security.cert.X509Certificate;

public interface TlsInformation {

    X509Certificate getCertificate();
}
