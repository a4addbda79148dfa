/*
 * Compiles Groovy rule expressions into Script objects with MyBasicScript as their base class,
 * caches them by exact text and runs them against a binding. ExprParaInit turns an input map into
 * a binding of ExprFmt values, so an expression such as goodsType.in("3343, 9083405834") calls
 * ExprFmt methods. A failed parse is logged and getScriptFromCache returns null, after which the
 * ExprExecute overloads throw NullPointerException.
 */
package com.belbelio.common.rule;

import com.alibaba.fastjson.JSON;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;

public class ExprSupport {
    private static final Object lock = new Object();
    private static final GroovyShell shell;
    /**
     * Keys are the exact expression text, so texts that differ only in spaces are compiled and
     * stored separately; nothing here removes entries.
     */
    private static Hashtable<String,Script> cache = new Hashtable<String,Script>();
    private static Logger LOG = LogManager.getLogger(ExprSupport.class);

    static {
        CompilerConfiguration cfg = new CompilerConfiguration();
        cfg.setScriptBaseClass(MyBasicScript.class.getName());
        shell= new GroovyShell(cfg);
    }
    
    
    public static void main(String[] args)  throws SQLException{
    	Map<String, Object> InParamMap = new HashMap<String, Object>();
    	boolean is = true;
    	InParamMap.put("goodsID",is);
    	InParamMap.put("goodsType","9083405834");
    	InParamMap.put("goodsName",String.valueOf(is));
    	InParamMap.put("mmdd","0101");
    	String ruleContext = "goodsType.in(\"3343,    9083405834\")";
    	System.out.println(JSON.toJSONString(InParamMap));

    	System.out.println(ExprExecute(ruleContext, ExprParaInit(InParamMap)));
    
   }
    
    /**
     * Runs the cached Script with its own binding, which stays empty: the other overloads run a
     * new instance of the Script's class with their binding.
     */
    public static Object ExprExecute(final String expr) {
        Script s = getScriptFromCache(expr);
        return s.run();
    }
    
    public static Object ExprExecute(final String expr, Binding binding) {
        // A new instance of the cached compiled class gets the caller's binding, so runs do not
        // share variables through the cached Script.
        Script script = InvokerHelper.createScript(getScriptFromCache(expr).getClass(), binding);
        return script.run();
    }
    
    public static Object ExprExecute(final String expr, Map<?,?> map) {
        Binding binding = new Binding((Map)map);
        Script script = InvokerHelper.createScript(getScriptFromCache(expr).getClass(), binding);
        return script.run();
    }
    
    public static Object ExprExecute(final String expr, String mapParmJson) {
        Map<String, Object> InParamMap = (Map<String, Object>) JSON.parse(mapParmJson);
        return ExprExecute(expr, ExprParaInit(InParamMap));
    }
    
    public static Binding ExprParaInit(Map<String, Object> inMap){
    	Map<String, Object> InParamMap = new HashMap<String, Object>();
    	for(Map.Entry<String, Object> entry : inMap.entrySet()){
    		// Wrapping turns a null into the IS NULL text and numbers into strings that eq and gt
    		// still compare numerically.
    		InParamMap.put(entry.getKey(), new ExprFmt(entry.getValue()));
    	}
    	return new Binding(InParamMap);
    }
    
    
    public static Script getScriptFromCache(String expr) {
        try {
            // Double-checked lookup: the unlocked check returns cached scripts without locking,
            // and the check under the lock keeps two threads from both compiling the same text.
            if (cache.containsKey(expr)) return cache.get(expr);
            synchronized (lock) {
                if (cache.containsKey(expr)) return cache.get(expr);
                Script script = shell.parse(expr);
                cache.put(expr, script);
                return script;
            }
        }
        catch (Exception e) {
        	LOG.error("解析规则失败：", e);
        }
        return null;
    }
}
