/*
 * Stand-in for net.simonvt.numberpicker.NumberPicker (simonvt's backport of the platform picker,
 * served by no registry here): the platform android.widget.NumberPicker does the picking.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
