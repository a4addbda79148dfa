/*
 * Plain bean filled from an ARMPOS_SEQUENCE row by property name, so renaming a field or accessor
 * breaks that mapping; it holds no logic, and the int fields cannot represent a counter past
 * Integer.MAX_VALUE.
 */
package com.belbelio.pos;

/**
 * One row of the local table ARMPOS_SEQUENCE, read by name: the counter of a sequence, the step
 * by which it is advanced for each batch, and the day (yyyyMMdd) it counts for.
 */
public class ArmPosSequence {
	private int curValue;			//当前值
	private int seqIncrement;		//步长
	private String date;			//日期

	public int getCurValue() {
		return curValue;
	}

	public void setCurValue(int curValue) {
		this.curValue = curValue;
	}

	public int getSeqIncrement() {
		return seqIncrement;
	}

	public void setSeqIncrement(int seqIncrement) {
		this.seqIncrement = seqIncrement;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
