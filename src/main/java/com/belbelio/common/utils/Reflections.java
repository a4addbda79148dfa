/*
 * Static wrapper over commons-beanutils PropertyUtils that turns its checked and runtime failures
 * into one unchecked type carrying the property name.
 */
package com.belbelio.common.utils;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reflection helpers.
 */
public class Reflections {

	/**
	 * Returns the value of the named property through its getter. Nested names such as "a.b"
	 * are followed. A missing getter or a failing call throws IllegalArgumentException.
	 */
	public static Object invokeGetter(Object obj, String propertyName) {
		try {
			// PropertyUtils itself throws IllegalArgumentException for a null bean or name; that
			// is caught here too and rewrapped with the property name.
			return PropertyUtils.getProperty(obj, propertyName);
		} catch (Exception e) {
			throw new IllegalArgumentException("无法读取属性 " + propertyName, e);
		}
	}
}
