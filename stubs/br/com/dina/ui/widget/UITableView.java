/*
 * Stand-in for br.com.dina.ui.widget.UITableView (the "UITableView" grouped-list widget, served by
 * no registry here). The app only declares fields of this type, so it is a plain vertical
 * LinearLayout.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UITableView extends LinearLayout {

	public UITableView(Context context) {
		this(context, null);
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
