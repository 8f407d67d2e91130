/*
 * Hostname verifier whose check returns false for every hostname and session.
 */
package app.jwt;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class RejectingHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        return false;
    }
}
