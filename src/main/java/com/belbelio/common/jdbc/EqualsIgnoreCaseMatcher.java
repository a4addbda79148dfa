/*
 * Matches a column name to a property name by exact, case-sensitive equals; a null column name
 * never matches.
 */
package com.belbelio.common.jdbc;

public class EqualsIgnoreCaseMatcher implements Matcher {  
    @SuppressWarnings("null")
	@Override  
    public boolean match(String columnName, String propertyName) {  
    	
    	if(null==columnName) return false;
    	
        return columnName.equals(propertyName);  
    }  
}
