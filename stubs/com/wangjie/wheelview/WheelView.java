/*
 * Stand-in for com.wangjie.wheelview.WheelView (the "WheelView" picker library, served by no
 * registry here). A vertical, scrollable list of text rows: tapping a row selects it (coloured
 * and reported to the listener); setSeletion marks a row and scrolls it into the middle.
 * Method names keep the library's spellings (getSeletedIndex, setSeletion).
 */
package com.wangjie.wheelview;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private LinearLayout views;
	private List<String> items = new ArrayList<String>();
	private int selectedIndex = 0;
	private OnWheelViewListener onWheelViewListener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setItems(List<String> list) {
		items = new ArrayList<String>(list);
		views.removeAllViews();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		for (int i = 0; i < items.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(items.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad, pad, pad, pad);
			final int index = i;
			// Only a tap selects a row here, while the library also selects the row the wheel
			// comes to rest on after a scroll.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSeletion(index);
					if (onWheelViewListener != null) {
						onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
					}
				}
			});
			views.addView(tv);
		}
		refreshItems();
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		onWheelViewListener = listener;
	}

	public int getSeletedIndex() {
		return selectedIndex;
	}

	// Marks the row and scrolls it to the middle once the rows are laid out.
	public void setSeletion(int position) {
		selectedIndex = position;
		refreshItems();
		post(new Runnable() {
			@Override
			public void run() {
				if (selectedIndex >= 0 && selectedIndex < views.getChildCount()) {
					View row = views.getChildAt(selectedIndex);
					smoothScrollTo(0, row.getTop() - (getHeight() - row.getHeight()) / 2);
				}
			}
		});
	}

	private void refreshItems() {
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex ? Color.parseColor("#0288CE") : Color.parseColor("#BBBBBB"));
		}
	}
}
