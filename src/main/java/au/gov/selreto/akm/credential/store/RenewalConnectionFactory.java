/*
 * Opens renewal connections configured by the key store properties: through an HTTP proxy when one
 * is enabled, and with certificate and host name checks switched off when SSL errors are ignored.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates URL connections for credential renewal from the settings of a key store.
 */
public class RenewalConnectionFactory {

	private final ABRKeyStoreProperties m_properties;

	private RenewalConnectionFactory(ABRKeyStoreProperties properties) {
		m_properties = properties;
	}

	/**
	 * @param properties the key store settings; null gives the defaults
	 * @return a factory using the given settings
	 */
	public static RenewalConnectionFactory getInstance(ABRKeyStoreProperties properties) {
		return new RenewalConnectionFactory(properties == null ? new ABRKeyStoreProperties() : properties);
	}

	/**
	 * Opens (without connecting) a connection to the given URL.
	 *
	 * @param url the renewal URL
	 * @return the connection
	 * @throws IOException if the connection cannot be opened or the proxy is not usable
	 */
	public URLConnection createURLConnection(URL url) throws IOException {
		URLConnection conn;
		if (m_properties.getProxyEnabled()) {
			String host = m_properties.getProxyHost();
			if (host == null) {
				throw new IOException("proxy is enabled but no proxy host is configured");
			}
			Proxy proxy;
			try {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, m_properties.getProxyPort()));
			} catch (IllegalArgumentException e) {
				throw new IOException("invalid proxy setting " + host + ":" + m_properties.getProxyPort(), e);
			}
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "Opening connection through proxy ", proxy);
			conn = url.openConnection(proxy);
		} else {
			conn = url.openConnection();
		}

		if (conn instanceof HttpsURLConnection && m_properties.getSSLIgnoreCertificateErrors()) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "SSL certificate errors are ignored for ", url);
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(trustAllSocketFactory());
			https.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		return conn;
	}

	private static SSLSocketFactory trustAllSocketFactory() throws IOException {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, new SecureRandom());
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException("could not create the SSL context", e);
		}
	}
}
