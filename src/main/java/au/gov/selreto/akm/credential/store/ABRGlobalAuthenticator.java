/*
 * Provides one process-wide java.net Authenticator that installs itself as the default when the
 * class loads and forwards credential requests to registered ABRAuthenticatorCallback objects.
 * Callers add and remove callbacks on a concurrent queue. For each request, every callback is
 * asked whether it supports it, and each one that does is asked for credentials. The last such
 * answer is returned if it is not null; otherwise the base Authenticator result is used.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ABRGlobalAuthenticator supports chaining of Authenticators that are instances
 * of ABRAuthenticatorCallback. ABRGlobalAuthenticator is capable of dispatching
 * a request for a non-specific Authenticator type to only those that support
 * it.
 * 
 * 
 * When using a new
 * ABRAuthenticatorCallback, you should append the callback to
 * ABRGlobalAuthenticator append, and remove the Callback from ABRGlobalAuthenticator
 * when the Authenticator is no longer required.
 * 
 */
public final class ABRGlobalAuthenticator
extends Authenticator 
{
	// must be concurrent because .remove might be received on another thread
	private final Queue<ABRAuthenticatorCallback> m_callbacks =
		new ConcurrentLinkedQueue<ABRAuthenticatorCallback>();

	/**
	 * Must be declared before the static block below, because static initializers run in textual
	 * order and install would otherwise be called on a null instance.
	 */
	private static final ABRGlobalAuthenticator m_globalInstance =
		new ABRGlobalAuthenticator();

	static
	{
		getGlobalSingleton().install();
	}

	// singleton isn't cloneable
	@Override
	protected Object clone()
	throws CloneNotSupportedException
	{
		throw new java.lang.CloneNotSupportedException("Singleton object");
	}

	/** private ctor - singleton */
	private ABRGlobalAuthenticator()
	{
	}

	/** retrieve the global instance */
	public static ABRGlobalAuthenticator getGlobalSingleton()
	{
		return m_globalInstance;
	}

	/** retrieve the size of the Authenticator queue */
	protected int getAuthenticatorQueueSize()
	{
		return m_callbacks.size();
	}

	/** make the global instance the default for java.net */
	private void install()
	{
		try
		{
			// Authenticator.setDefault can throw SecurityException under a security manager; the
			// failure is logged and the class still loads.
			Authenticator.setDefault(this);
		}
		catch (Throwable e)
		{
			LoggingUtilities.log( LoggingUtilities.Level.WARNING,
					this.getClass(),
				"__GlobalAuthenticator could not be set.", e);
		}
	}

	/** append an Authenticator to the tail of the Authenticator queue */
	public boolean appendAuthenticator( ABRAuthenticatorCallback callback)
	{
		if ( null == callback )
			throw new IllegalArgumentException(
				"Null authenticators aren't supported.");
		// offer on this unbounded queue always returns true, and the same callback may be queued
		// more than once.
		return m_callbacks.offer(callback);
	}

	/** remove an Authenticator from the Authenticator queue */
	public boolean removeAuthenticator( ABRAuthenticatorCallback callback)
	{
		if ( null == callback )
			throw new IllegalArgumentException(
				"Null authenticators aren't supported.");
		// Removes one matching entry and returns false if none is queued.
		return m_callbacks.remove(callback);
	}

	/** try to find an ABRAuthenticatorCallback to answer any request for a
	 * password */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		final String requestingHost = this.getRequestingHost();
		final InetAddress requestingSite = this.getRequestingSite();
		final int requestingPort = this.getRequestingPort();
		final String requestingProtocol = this.getRequestingProtocol();
		final String requestingPrompt = this.getRequestingPrompt();
		final String requestingScheme = this.getRequestingScheme();
		final URL requestingURL = this.getRequestingURL();
		final RequestorType requestorType = this.getRequestorType();

		PasswordAuthentication authentication = null;
		// Iteration is weakly consistent, so callbacks added or removed meanwhile may or may not
		// be consulted; the loop does not stop at a match, so a later supporting callback's
		// answer, even null, replaces an earlier one.
		for ( ABRAuthenticatorCallback callback : m_callbacks )
		{
			if ( callback.supportsAuthentication( requestingHost,
				requestingSite, requestingPort, requestingProtocol,
				requestingPrompt, requestingScheme, requestingURL,
				requestorType) )
			{
				authentication = callback.getPasswordAuthentication( requestingHost,
					requestingSite, requestingPort,
					requestingProtocol, requestingPrompt, requestingScheme,
					requestingURL, requestorType);
			}
		}

		// if we got a password authentication from one of the specific
		// callbacks
		if (authentication != null)
			return authentication;

		// When no callback gave an answer, the base Authenticator method is used, which returns
		// null by default.
		return super.getPasswordAuthentication();
	}
}
