package arx.net.dranevex.utils;

/**
 * A multi-level logger class with static methods. Logging is disabled: every method has an empty body.
 */
public class Logger {

	/**
	 * Log a verbose message.
	 *
	 * @param log The log message.
	 */
	public static void logVerbose(String log)
	{
	}

	/**
	 * Log a verbose message.
	 *
	 * @param tag The tag.
	 * @param log The log message.
	 */
	public static void logVerbose(String tag, String log)
	{
	}

	/**
	 * Log a verbose aException.
	 *
	 * @param tag        The tag.
	 * @param log        The log message.
	 * @param exception Log exception stack trace.
	 */
	public static void logVerbose(String tag, String log, Exception exception)
	{
	}

	/**
	 * Log a verbose throwable.
	 *
	 * @param tag        The tag.
	 * @param log        The log message.
	 * @param throwable Log throwable stack trace.
	 */
	public static void logVerbose(String tag, String log, Throwable throwable)
	{
	}

	/**
	 * Log a debug message.
	 *
	 * @param log The log message.
	 */
	public static void logDebug(String log)
	{
	}

	/**
	 * Log a debug message.
	 *
	 * @param tag The tag.
	 * @param log The log message.
	 */
	public static void logDebug(String tag, String log)
	{
	}

	/**
	 * Log a debug exception.
	 *
	 * @param tag The tag.
	 * @param log        The log message.
	 * @param exception The exception.
	 */
	public static void logDebug(String tag, String log, Exception exception)
	{
	}

	/**
	 * Log a info message.
	 *
	 * @param log The log message.
	 */
	public static void logInfo(String log)
	{
	}

	/**
	 * Log a info message.
	 *
	 * @param tag The tag.
	 * @param log The log message.
	 */
	public static void logInfo(String tag, String log)
	{
	}

	/**
	 * Log a warning message.
	 *
	 * @param log The log message.
	 */
	public static void logWarning(String log)
	{
	}

	/**
	 * Log a warning message.
	 *
	 * @param tag The tag.
	 * @param log The log message.
	 */
	public static void logWarning(String tag, String log)
	{
	}

	/**
	 * Log an error message.
	 *
	 * @param tag The tag.
	 * @param log The log message.
	 */
	public static void logError(String tag, String log)
	{
	}

}
