/*
 * Sends messages to java.util.logging loggers named after a source class; the forms without a
 * source use Loggers itself as the source.
 */
package com.melnelor.bdf.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工具: 以来源对象的类名取得日志记录器
 */
public class Loggers {

	public static void info(Object message) {
		info(Loggers.class, message);
	}

	public static void info(Object source, Object message) {
		logger(source).info(String.valueOf(message));
	}

	public static void error(Object source, Throwable e) {
		logger(source).log(Level.SEVERE, e.getMessage(), e);
	}

	public static void error(Throwable e) {
		error(Loggers.class, e);
	}

	private static Logger logger(Object source) {
		// A Class argument names the logger directly and any other object goes by its runtime
		// class, so passing this or this.getClass() gives the same logger.
		Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
		return Logger.getLogger(type.getName());
	}
}
