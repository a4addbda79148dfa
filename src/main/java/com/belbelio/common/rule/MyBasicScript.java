package com.belbelio.common.rule;

import groovy.lang.Script;

/**
 * Base class of the compiled rule scripts (see ExprSupport). Rule variables come from the binding
 * as ExprFmt values.
 */
public abstract class MyBasicScript extends Script {
}
