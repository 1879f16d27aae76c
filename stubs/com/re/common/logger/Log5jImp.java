// Stand-in for the log4j logger of the com.re.common shared library, which no registry serves:
// it logs through log4j 1.2, as configured by the service's PropertyConfigurator call.
package com.re.common.logger;

import org.apache.log4j.Logger;

public class Log5jImp implements LoggerI {
	private static final Log5jImp instance = new Log5jImp();
	private final Logger logger = Logger.getLogger("RulesEngine");

	public static Log5jImp getInstance() {
		return instance;
	}

	/**
	 * Callers pass text holding '%' (SQL with LIKE) and no arguments, so it is formatted only when
	 * arguments are given.
	 */
	private static String text(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	public void debug(String format, Object... args) {
		logger.debug(text(format, args));
	}

	public void error(String format, Object... args) {
		logger.error(text(format, args));
	}

	public void exception(Throwable t, String format, Object... args) {
		logger.error(text(format, args), t);
	}
}
