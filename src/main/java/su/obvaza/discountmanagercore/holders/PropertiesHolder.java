/*
 * Loads accounting.properties from the classpath once, when INSTANCE is initialized, and answers
 * lookups by key, with null for an absent key. A missing or unreadable file throws
 * IllegalStateException from the constructor, which fails the enum's initialization.
 */
package su.obvaza.discountmanagercore.holders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings read from accounting.properties on the classpath.
 */
public enum PropertiesHolder {
	INSTANCE;

	private final Properties accountingProperties = new Properties();

	PropertiesHolder() {
		try (InputStream in = PropertiesHolder.class.getClassLoader()
				.getResourceAsStream("accounting.properties")) {
			accountingProperties.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("Cannot read accounting.properties", e);
		}
	}

	public String getAccountingProperty(String key) {
		return accountingProperties.getProperty(key);
	}
}
