/*
 * Forwards Velocity's numeric log levels to one slf4j logger. log picks the logger method by
 * level, and isLevelEnabled asks the same logger by the same mapping, so Velocity can skip
 * building messages that slf4j would drop. init keeps no state.
 */
package net.quavoza;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes Velocity's log messages to slf4j at the matching level.
 */
public class Slf4jLogChute implements LogChute {
	private static final Logger logger = LoggerFactory
			.getLogger(Slf4jLogChute.class);

	@Override
	public void init(RuntimeServices rs) throws Exception {
	}

	@Override
	public void log(int level, String message) {
		// A null throwable makes slf4j log the message alone.
		log(level, message, null);
	}

	@Override
	public void log(int level, String message, Throwable t) {
		switch (level) {
		case TRACE_ID:
			logger.trace(message, t);
			break;
		case DEBUG_ID:
			logger.debug(message, t);
			break;
		case INFO_ID:
			logger.info(message, t);
			break;
		case WARN_ID:
			logger.warn(message, t);
			break;
		// The error level and any level number not matched above go to error, so no message is
		// dropped.
		default:
			logger.error(message, t);
		}
	}

	@Override
	public boolean isLevelEnabled(int level) {
		switch (level) {
		case TRACE_ID:
			return logger.isTraceEnabled();
		case DEBUG_ID:
			return logger.isDebugEnabled();
		case INFO_ID:
			return logger.isInfoEnabled();
		case WARN_ID:
			return logger.isWarnEnabled();
		// Mirrors the mapping in log, so an unknown level reports the error level's setting.
		default:
			return logger.isErrorEnabled();
		}
	}
}
