/*
 * Mutable bean that pairs a rule identifier with its expression text; nothing here parses, checks
 * or runs the expression.
 */
package com.belbelio.common.rule;

public class ExprRuleContext {
    String ruleId;
    String exprContent;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getExprContent() {
		return exprContent;
	}

	public void setExprContent(String exprContent) {
		this.exprContent = exprContent;
	}

}
