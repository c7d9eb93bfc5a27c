/*
 * Plain mutable holder for an operation command code, a layout resource id and a day string; the
 * no-argument constructor leaves the ints at 0 and the day null.
 */
package com.lanratra.ibraceletplus.rtco;

public class OperationCmdItem {
	private int oprCmd;
	private int layoutRes;
	private String theDay;
	
	public OperationCmdItem() {
	}
	
	/**
	 * The layout resource comes first and the command code second, each set through its setter.
	 */
	public OperationCmdItem(int res, int cmd, String theDay) {
		setLayoutRes(res);		
		setOprCmd(cmd);
		setTheDay(theDay);

	}

	public int getOprCmd() {
		return oprCmd;
	}

	public void setOprCmd(int oprCmd) {
		this.oprCmd = oprCmd;
	}
	
	public int getLayoutRes(){
		return layoutRes;
	}
	
	public void setLayoutRes(int layoutRes){
		this.layoutRes = layoutRes;
	}

	public String getTheDay() {
		return theDay;
	}

	public void setTheDay(String theDay) {
		this.theDay = theDay;
	}
	
}
