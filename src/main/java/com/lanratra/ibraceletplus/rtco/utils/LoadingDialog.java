/*
 * Builds the whole layout in code: a horizontal row with a spinner and a text view, padded by
 * 16dp. setTips replaces the text at any time, before or after the dialog is shown.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal progress dialog: a spinner and a tip text.
 */
public class LoadingDialog extends Dialog
{
	private TextView tvTips;

	public LoadingDialog(Context context)
	{
		super(context);
		// Must run before setContentView, since Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16dp in pixels, e.g. 32 px at density 2.0.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		tvTips = new TextView(context);
		tvTips.setPadding(pad, 0, 0, 0);
		layout.addView(tvTips);
		setContentView(layout);
	}

	public void setTips(String tips)
	{
		tvTips.setText(tips);
	}
}
