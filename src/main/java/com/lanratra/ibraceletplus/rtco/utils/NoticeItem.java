package com.lanratra.ibraceletplus.rtco.utils;

/**
 * A notice record: its type (CommonAttributes.notice_type_*) and when it was added.
 */
public class NoticeItem
{
	private int type;
	private String addDate;

	public NoticeItem( int type, String addDate )
	{
		this.type = type;
		this.addDate = addDate;
	}

	public int getType() {
		return type;
	}

	public String getAddDate() {
		return addDate;
	}
}
