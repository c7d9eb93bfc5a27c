/*
 * Stand-in for com.mypage.customview.Model (part of a horizontal bar-list widget that no registry
 * serves): one bar of the list, a name and a percentage.
 */
package com.mypage.customview;

public class Model {

	private String knowledgename;
	private int pencent;

	public String getKnowledgename() {
		return knowledgename;
	}

	public void setKnowledgename(String knowledgename) {
		this.knowledgename = knowledgename;
	}

	public int getPencent() {
		return pencent;
	}

	public void setPencent(int pencent) {
		this.pencent = pencent;
	}
}
