// Stand-in for the logger interface of the com.re.common shared library, which no registry
// serves: only the members that this service calls.
package com.re.common.logger;

public interface LoggerI {
	/**
	 * The format is used as plain text when no arguments are given.
	 */
	void debug(String format, Object... args);

	void error(String format, Object... args);

	void exception(Throwable t, String format, Object... args);
}
