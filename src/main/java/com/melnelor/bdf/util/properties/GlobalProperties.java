/*
 * Loads the properties file once, when the class is first initialized, and answers every lookup
 * from that in-memory copy; later edits to the file are not picked up.
 */
package com.melnelor.bdf.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 全局配置: 读取 classpath 中的 global.properties
 */
public class GlobalProperties {

	private static final String FILE = "global.properties";

	private static final Properties properties = load();

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	private static Properties load() {
		Properties result = new Properties();
		try (InputStream in = GlobalProperties.class.getClassLoader().getResourceAsStream(FILE)) {
			// The UTF-8 reader lets the file hold non-ASCII values; Properties.load(InputStream)
			// would read them as ISO-8859-1.
			result.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			// load runs from a static initializer, so this exception reaches callers as an
			// ExceptionInInitializerError on first use of the class.
			throw new IllegalStateException("cannot read " + FILE, e);
		}
		return result;
	}
}
