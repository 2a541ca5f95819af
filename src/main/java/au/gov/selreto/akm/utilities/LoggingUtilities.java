/*
 * Logging front for the SDK: each call names a level and the calling class, and the remaining
 * arguments are joined into the message; a Throwable among them is logged as the cause.
 */
package au.gov.selreto.akm.utilities;

import java.util.logging.Logger;

public final class LoggingUtilities {

	public enum Level {
		TRACE(java.util.logging.Level.FINEST),
		DEBUG(java.util.logging.Level.FINE),
		INFO(java.util.logging.Level.INFO),
		WARNING(java.util.logging.Level.WARNING),
		ERROR(java.util.logging.Level.SEVERE);

		private final java.util.logging.Level m_julLevel;

		Level(java.util.logging.Level julLevel) {
			m_julLevel = julLevel;
		}
	}

	private LoggingUtilities() {
	}

	public static void log(Level level, Class<?> source, Object... parts) {
		Logger logger = Logger.getLogger(source.getName());
		if (!logger.isLoggable(level.m_julLevel)) {
			return;
		}
		StringBuilder message = new StringBuilder();
		Throwable cause = null;
		for (Object part : parts) {
			if (part instanceof Throwable && cause == null) {
				cause = (Throwable) part;
			} else {
				message.append(part);
			}
		}
		logger.log(level.m_julLevel, message.toString(), cause);
	}
}
