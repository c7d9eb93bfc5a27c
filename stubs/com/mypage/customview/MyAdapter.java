/*
 * Stand-in for com.mypage.customview.MyAdapter (part of a horizontal bar-list widget that no
 * registry serves): shows each Model as a column, a bar as tall as its percentage of the column
 * over its name.
 */
package com.mypage.customview;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Model> data = new ArrayList<Model>();

	public MyAdapter(Context context) {
		this.context = context;
	}

	public void setData(ArrayList<Model> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Model model = data.get(position);
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());

		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

		View space = new View(context);
		column.addView(space, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 100 - model.getPencent()));
		View bar = new View(context);
		bar.setBackgroundColor(Color.parseColor("#0288CE"));
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, model.getPencent());
		barParams.leftMargin = width / 6;
		barParams.rightMargin = width / 6;
		column.addView(bar, barParams);

		TextView name = new TextView(context);
		name.setText(model.getKnowledgename());
		name.setGravity(Gravity.CENTER);
		column.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return column;
	}
}
