/*
 * Sends a renewal request as an HTTP POST and reads back the raw response bytes. setHttpPost
 * checks that the credential's renewal URI uses http or https, builds or accepts a connection,
 * configures it for a text/xml POST and writes the request body; checkResponse then reads from
 * that same connection, so setHttpPost must run first. If reading fails and the server answered
 * with a temporary redirect, checkResponse sets the store's renewal override URI to the Location
 * header for one retry through a fresh renewer, puts the earlier override back and returns the
 * retry's response.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.RenewalException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Posts a renewal request to the credential's renewal endpoint and reads the response.
 */
class HTTPRenewer {

    /**
     * Set by setHttpPost and read by checkResponse; it is still null until setHttpPost has run.
     */
    private URLConnection conn = null;

    private final String m_request;

    private ABRCredential m_credential;

    /**
     * Kept only so a redirect retry can post again with the same password; cleared once that
     * retry's request has been sent.
     */
    private char[] m_password;

    /**
     * The request text is reused unchanged when checkResponse retries against a redirect location.
     */
    protected HTTPRenewer(String request) {
        m_request = request;
    }

    /**
     * When p_conn is non-null it is used as given instead of a connection from
     * RenewalConnectionFactory. Every exception in this method, including the RenewalException for
     * a bad protocol, leaves it wrapped as a RenewalException with the message "renew error in
     * sending request".
     */
    protected void setHttpPost(ABRCredential p_credential, char[] p_password, URLConnection p_conn) throws RenewalException {

        m_credential = p_credential;

        m_password = p_password;

        try {

            String renewEndpoint = m_credential.getRenewalUri();

            URL url = new URL(renewEndpoint);

            // Only these two exact protocol strings are accepted; any other scheme ends the
            // attempt before a connection is made.
            if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https"))) {

                throw new RenewalException("renew abandoned - request protocol was not valid - must be either http or https", null);
            }

            HostnameVerifier hv = null;

            if (url.getProtocol().equals("https")) {

                if (m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors()) {
                    // Host name mismatches are logged when configured; verification is left to the platform default

                    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                    // The verifier only adds a warning when the URL host and the session's peer
                    // host differ; the accept or reject decision still comes from the platform's
                    // default verifier.
                    hv = new HostnameVerifier() {

                        @Override
                        public boolean verify(String urlHostName, SSLSession session) {

                            if (urlHostName != null && session.getPeerHost() != null && !urlHostName.equals(session.getPeerHost())) {

                                LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "SSL certificate and given URL host name do not match. URL Host: " + urlHostName + "  vs " + session.getPeerHost());
                            }
                            return defaultVerifier.verify(urlHostName, session);
                        }
                    };
                }

            }
 
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "renew endpoint -> ", renewEndpoint);

            // These proxy branches only log the configured settings; no proxy setting is applied
            // in this method.
            if (m_credential.getKeyStoreReference().getProperties().getProxyEnabled()) {

                if (m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()) {

                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "auto-renew auth proxy enabled -> ", m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "Domain name: ", m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationDomainName() + "  User name: " + m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationUserName());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "Proxy host: ", m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + m_credential.getKeyStoreReference().getProperties().getProxyPort());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "ignoring SSL cert errors: ", m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors());

                } else {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "auto-renew proxy enabled -> ", m_credential.getKeyStoreReference().getProperties().getProxyEnabled());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "Proxy host: ", m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + m_credential.getKeyStoreReference().getProperties().getProxyPort());
                }
            }

            RenewalConnectionFactory rf = RenewalConnectionFactory.getInstance(m_credential.getKeyStoreReference().getProperties());

            // A null p_conn, as the two-argument overload passes, means the factory opens the
            // connection.
            if (p_conn == null) {
                conn = rf.createURLConnection(url);
            } else {
                conn = p_conn;
            }

            // The custom verifier is only attached when one was built and the connection really is
            // HTTPS.
            if (hv != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setHostnameVerifier(hv);
            }

            // Output must be enabled before getOutputStream is called, or the write below fails.
            conn.setDoOutput(true);

            conn.setDoInput(true);

            ((HttpURLConnection) conn).setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "text/xml");

            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "XML request is => " + m_request);


            // The request is encoded as UTF-8 before writing; the Content-Type header set above
            // names no charset.
            byte[] requestBytes = m_request.getBytes("UTF-8");

            conn.getOutputStream().write(requestBytes);

        } catch (Exception e) {

            LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Exception during renew attempt " + e);
            throw new RenewalException("renew error in sending request", e);
        }
    }

    /**
     * Same as the three-argument form, with the connection always taken from the factory.
     */
    protected void setHttpPost(ABRCredential p_credential, char[] p_Password) throws RenewalException {

        setHttpPost(p_credential, p_Password, null);
    }

    /**
     * Requires a prior setHttpPost on this instance, since conn is only assigned there.
     */
    protected byte[] checkResponse() throws RenewalException {

        ByteArrayOutputStream responseBuffer = new java.io.ByteArrayOutputStream();

        try {

            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "Constructing the response reader");
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "java.net connection timeout = " + conn.getConnectTimeout());
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "java.net read timeout = " + conn.getReadTimeout());

            final InputStream conInputStream = conn.getInputStream();

            // The response is copied in chunks of at most 10000 bytes per read; for example a
            // 25000-byte body could arrive as reads of 10000, 10000 and 5000 before read returns
            // -1.
            final byte[] contents = new byte[10000];

            int bytesRead = conInputStream.read(contents);

            // If the first read already returns -1, the buffer stays empty and an empty array is
            // returned.
            if (bytesRead != -1) {

                do {

                    responseBuffer.write(contents, 0, bytesRead);

                    bytesRead = conInputStream.read(contents);

                } while (bytesRead != -1);
            }
            conn.getInputStream().close();

        } catch (Exception e) {

            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "Exception while receiving ato-renewal response: " + e);

            try {

                // Any exception raised from here on, including the RenewalExceptions thrown below
                // and failures of the redirect retry, is caught by the outer handler and rethrown
                // with the "not assigned to a store" message.
                final String renewEndpoint = m_credential.getRenewalUri();

                // The branch is chosen by the URI's prefix; a URI starting with neither http: nor
                // https falls straight through to the final throw.
                if (renewEndpoint.startsWith("http:")) {

                    try {

                        // The status code is read only after getInputStream has failed, so it
                        // reports the status of the failed response.
                        final int status = ((HttpURLConnection) conn).getResponseCode();

                        LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "HTTP Response Code: " + status);

                        if (status == HttpURLConnection.HTTP_MOVED_TEMP) {

                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "renew response - temporary move of auto renew URL");

                            final String newUrl = conn.getHeaderField("Location");

                            // A 302 reply with a missing or empty Location header is only logged,
                            // and the method then ends in the final throw.
                            if ((newUrl == null) || newUrl.equals("")) {

                                LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "renew response code unexpected - " + status);

                            } else {

                                // retry once against the redirect location, then restore the previous override
                                final String overrideUrl = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();

                                // The retry's setHttpPost runs while the override holds the
                                // Location value, and the previous override is restored as soon as
                                // that request has been sent.
                                m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newUrl);

                                final HTTPRenewer autoRenew = new HTTPRenewer(this.m_request);

                                autoRenew.setHttpPost(m_credential, m_password);

                                m_password = null;

                                m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(overrideUrl);

                                return autoRenew.checkResponse();
                            }
                        }

                        if (status == HttpURLConnection.HTTP_PROXY_AUTH) {

                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "renew response - connection requires proxy authentication");

                            if (!m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()) {
                            }

                        }
                    } catch (Exception statusEx) {

                        throw new RenewalException("renew error in recieving resonse", statusEx);
                    }

                } else if (renewEndpoint.startsWith("https")) {

                    try {

                        final int status = ((HttpsURLConnection) conn).getResponseCode();

                        LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "HTTP Response Code: " + status);

                        if (status == HttpURLConnection.HTTP_MOVED_TEMP) {

                            // This branch reads the Location header without checking it for null
                            // or empty before using it as the override.
                            final String newUrl = conn.getHeaderField("Location");

                            final String overrideUrl = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();

                            m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newUrl);

                            final HTTPRenewer autoRenew = new HTTPRenewer(this.m_request);

                            autoRenew.setHttpPost(m_credential, m_password);

                            m_password = null;

                            m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(overrideUrl);

                            return autoRenew.checkResponse();
                        }
                        if (status == HttpURLConnection.HTTP_PROXY_AUTH) {

                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "renew response - connection requires proxy authentication");
                        }

                    } catch (Exception statusEx) {

                        throw new RenewalException("renew error in recieving response", statusEx);
                    }
                }

            } catch (Exception ex) {

                m_password = null;
                throw new RenewalException("renew error, credential was not assigned to a store", ex);
            }
            // Reached when the status was not a temporary redirect, for example a 407
            // proxy-authentication reply, which is only logged.
            throw new RenewalException("renew error in receiving response", e);
        }

        // Holds every byte read from the response, with no decoding applied.
        return responseBuffer.toByteArray();
    }
}
