/*
 * Decides whether a column name corresponds to a property name.
 */
package com.belbelio.common.jdbc;

public interface Matcher {  
	    boolean match(String columnName, String propertyName);  
}
