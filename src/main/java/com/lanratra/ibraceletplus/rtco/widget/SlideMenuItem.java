package com.lanratra.ibraceletplus.rtco.widget;

/**
 * One row of the slide menu: its view type, icon, title, menu id (tag) and selected state (1 = selected).
 */
public class SlideMenuItem {
	private int mType;
	private int mIconRes;
	private String mTitle;
	private int mTag;
	private int mState;

	/**
	 * state is 1 for selected.
	 */
	public SlideMenuItem(int type, int iconRes, String title, int tag, int state) {
		mType = type;
		mIconRes = iconRes;
		mTitle = title;
		mTag = tag;
		mState = state;
	}

	public int getmType() {
		return mType;
	}

	public int getmIconRes() {
		return mIconRes;
	}

	public String getmTitle() {
		return mTitle;
	}

	public int getmTag() {
		return mTag;
	}

	public int getmState() {
		return mState;
	}

	/**
	 * Only the state changes, so selection toggles without a new item.
	 */
	public void setmState(int mState) {
		this.mState = mState;
	}
}
