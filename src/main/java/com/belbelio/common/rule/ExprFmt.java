/*
 * Wraps one input value so rule scripts can call comparison methods on it; ExprSupport wraps each
 * binding value in one. The value is stored as a trimmed string, or as the text IS NULL when it is
 * null or empty. eq and gt compare numerically when both sides parse as BigDecimal and as strings
 * otherwise, and neq, lt, gqt and lqt are built from them. Most String methods first pass an
 * argument that starts with # to funProcess. The BigDecimal overloads parse the stored value and
 * return false when it is not numeric.
 */
package com.belbelio.common.rule;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.h2.util.StringUtils;

public class ExprFmt{
	private Object value ;
	static final String SEP = ",";
	public ExprFmt(Object oriStr)
	{
		// A value of only spaces passes this check and trims to an empty string, which isEmpty
		// reports as empty while toString still returns IS NULL.
		if ((oriStr == null) || (StringUtils.isNullOrEmpty(oriStr.toString())))
			value = "IS NULL";
		else {
			value = oriStr.toString().trim();
		}
	}

	public String toString()
	{
		if (!value.toString().isEmpty()) {
			return value.toString();
		}
		return "IS NULL";
	}

	public boolean containALL(String inStr)
	{
		
		inStr = (String)funProcess(inStr);
		String[] inList = inStr.split(SEP,-1);
		String[] value =  ((String)this.value).split(SEP,-1);
		
		List<String> arrList = Arrays.asList(value);
		
		// Every comma-separated item of the argument must appear, untrimmed, among the stored
		// items: stored "a,b,c" with "c,a" gives true, but with "a, b" gives false because of the
		// space.
		return arrList.containsAll(Arrays.asList(inList));
	}

	  public boolean contains(String inStr)
	  {
		    String[] arr1 = inStr.split(SEP,-1);
		    String[] inputValue =  value.toString().split(SEP,-1);
		    // Unlike the other String methods, the argument skips funProcess; items are trimmed on
		    // both sides, so stored "x, y" and argument "y ,z" match on y.
		    for (Object keyStr : inputValue) {
		      for (Object str : arr1)
		    	  if (!str.equals("") && str!=null && str.toString().trim().equals(keyStr.toString().trim())) 
		    			  return true;
		    }
		    return false;
	  }

	public boolean eq(String inStr) {
		if(!StringUtils.isNullOrEmpty(inStr))inStr = inStr.trim();
		
		// Stored "1.50" equals "1.5" here, though string equality would fail. A null argument
		// reaches value.equals(null) and gives false.
		if(isBigDecimal(inStr) && isBigDecimal(value.toString()))return compareNumber(value.toString(),inStr)==0;
		
		String inTmpStr = (String)funProcess(inStr);
		if (this.value.equals(inTmpStr))
			return true;
		return false;
	}

	public boolean neq(String inStr)
	  {
	    return !eq(inStr);
	  }

	  public boolean isEmpty() {
	    return value.toString().isEmpty();
	  }

	public boolean gt(String inStr)
	  {
		if(!StringUtils.isNullOrEmpty(inStr))inStr = inStr.trim();
		
		if(isBigDecimal(inStr) && isBigDecimal(value.toString()))return compareNumber(value.toString(),inStr)>0;
		// String fallback: stored "b" is greater than "a". The argument must not be null here, or
		// compareTo throws.
		if (this.value.toString().compareTo((String)funProcess(inStr)) > 0) return true;
		return false;
	  }
	
	public int compareNumber(String first,String second){
		BigDecimal after = new BigDecimal(first);
		BigDecimal before = new BigDecimal(second);
		int result = after.compareTo(before);
		
		return result;
	}
	
	public boolean lt(String inStr)
	{
		return !gqt(inStr);
	}

	public boolean gqt(String inStr) {
		return (gt(inStr)) || (eq(inStr));
	}

	public boolean lqt(String inStr) {
		return (lt(inStr)) || (eq(inStr));
	}

	  public boolean in(String inStr)
	  {
	    // Items are trimmed and empty ones skipped, so stored "9083405834" is found in "3343,
	    // 9083405834".
	    String temp = (String)funProcess(inStr);
	    String[] inArray = temp.split(SEP,-1);
	    for (int i = 0; i < inArray.length; i++)
	      if ((null != inArray[i]) && (!inArray[i].equals("")) && 
	        (inArray[i].trim().equals(value.toString())))
	        return true;
	    return false;
	  }

	  public boolean notin(String inStr)
	  {
	    return !in(inStr);
	  }

	public boolean like(String inAllStr) {
		boolean bResult = false;
		// Patterns are tried in turn until one matches. A % at both ends means contains, only at
		// the start means ends with, only at the end means starts with, and none makes the pattern
		// a regular expression. Every % is removed first, so "%ab%" looks for ab anywhere.
		String[] tempStr = ((String)funProcess(inAllStr)).split(SEP);
		for (int i = 0; i < tempStr.length; i++) {
			String inStr = tempStr[i].trim();
			String keyStr = inStr.replaceAll("%", "");
			if ((inStr.startsWith("%")) && (inStr.endsWith("%")))
				bResult = value.toString().indexOf(keyStr) >= 0;
			if ((inStr.startsWith("%")) && (!inStr.endsWith("%")))
				bResult = value.toString().endsWith(keyStr);
			if ((!inStr.startsWith("%")) && (inStr.endsWith("%")))
				bResult = value.toString().indexOf(keyStr) == 0;
			if ((!inStr.startsWith("%")) && (!inStr.endsWith("%")))
				bResult = value.toString().matches(keyStr);
			if (bResult)
				break;
		}
		return bResult;
	}

	public boolean notLike(String inStr)
	  {
	    if (!like(inStr)) return true;
	    return false;
	  }

	/**
	 * A non-numeric stored value, such as the IS NULL text, makes every BigDecimal overload return
	 * false, so neq(BigDecimal) is false for it while neq(String) is true.
	 */
	public boolean eq(BigDecimal inNum) {
		try {
			BigDecimal thisNum = new BigDecimal(this.value.toString());
			return thisNum.compareTo(inNum) == 0;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean neq(BigDecimal inNum)
	  {
	    try {
	      BigDecimal thisNum = new BigDecimal(this.value.toString());
	      return thisNum.compareTo(inNum) != 0; } catch (Exception e) {
	    }
	    return false;
	  }

	public boolean gt(BigDecimal inNum)
	  {
	    try {
	      BigDecimal thisNum = new BigDecimal(this.value.toString());
	      return thisNum.compareTo(inNum) > 0; } catch (Exception e) {
	    }
	    return false;
	  }

	  public boolean lt(BigDecimal inNum)
	  {
	    try {
	      BigDecimal thisNum = new BigDecimal(this.value.toString());
	      return thisNum.compareTo(inNum) < 0; } catch (Exception e) {
	    }
	    return false;
	  }

	public boolean gqt(BigDecimal inNum) {
		try {
			BigDecimal thisNum = new BigDecimal(this.value.toString());
			return thisNum.compareTo(inNum) >= 0;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean lqt(BigDecimal inNum) {
		try {
			BigDecimal thisNum = new BigDecimal(this.value.toString());
			return thisNum.compareTo(inNum) <= 0;
		} catch (Exception e) {
		}
		return false;
	}

	private Object funProcess(String fun) {
		if ((null != fun) && (fun.startsWith("#"))) {
			// "#name" runs the cached script "name()" with that script's own binding, and the
			// result replaces the argument; the String callers cast it to String.
			return ExprSupport.ExprExecute(fun.substring(1, fun.length()) + "()");
		}
		return fun;
	}

	/**
	 * Callers trim first, because BigDecimal rejects surrounding spaces: " 1" would not count as
	 * numeric.
	 */
	private static boolean isBigDecimal(String integer) {
		if (integer == null) return false;
		try {
			new BigDecimal(integer);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
