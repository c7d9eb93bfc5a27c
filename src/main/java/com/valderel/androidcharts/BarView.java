/*
 * Chart view whose setters replace one input each and call invalidate, so every change leads to a
 * full redraw. onDraw recomputes the plot area from the text metrics on each pass. The left margin
 * fits the wider of the two goal labels, the top leaves room for a popup above a full-height bar,
 * and the bottom leaves room for the labels. Slots share the width equally, and the number of
 * slots is the longer of the two lists.
 */
package com.valderel.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Bar chart: one bar per data value on a 0..max scale with its label below, a goal line at the
 * top (max) and one at half height, labelled with the given goal texts. Each non-zero bar shows
 * its value in a popup, green when it reaches max, blue otherwise; bars above max are cut at the
 * top line.
 */
public class BarView extends View {
    private ArrayList<String> bottomTextList = new ArrayList<String>();
    private ArrayList<Integer> dataList = new ArrayList<Integer>();
    /**
     * setDataList never leaves this below 1, so the divisions by max in onDraw cannot divide by
     * zero.
     */
    private int max = 100;
    private String maxGoal = "";
    private String middleGoal = "";

    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable popupBelowGoal;
    private Drawable popupGoal;
    /**
     * Pixels per dp: the padding is 4dp and the line stroke is 1dp.
     */
    private float density;

    public BarView(Context context) {
        this(context, null);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // 12sp in pixels, so the text follows the user's font scale.
        float textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        barPaint.setColor(Color.parseColor("#1E88E5"));
        linePaint.setColor(Color.parseColor("#888888"));
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.parseColor("#888888"));
        textPaint.setTextSize(textSize);
        popupTextPaint.setColor(Color.WHITE);
        popupTextPaint.setTextSize(textSize);
        popupBelowGoal = getResources().getDrawable(R.drawable.popup_blue);
        popupGoal = getResources().getDrawable(R.drawable.popup_green);
        // The view asks for at least 160dp of height.
        setMinimumHeight((int) (160 * density));
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        // The list is stored by reference; changes the caller makes later are drawn only after
        // something invalidates the view.
        this.bottomTextList = bottomTextList;
        invalidate();
    }

    public void setDataList(ArrayList<Integer> dataList, int max) {
        this.dataList = dataList;
        // A zero or negative max becomes 1. With max 0 and a value of 5, the bar is clamped to
        // full height and gets the green popup.
        this.max = max > 0 ? max : 1;
        invalidate();
    }

    public void setMaxGoal(String maxGoal) {
        this.maxGoal = maxGoal;
        invalidate();
    }

    public void setMiddleGoal(String middleGoal) {
        this.middleGoal = middleGoal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float pad = 4 * density;

        // The left margin is the wider goal label plus padding on both sides, so both labels fit
        // left of the lines.
        float left = Math.max(textPaint.measureText(maxGoal), textPaint.measureText(middleGoal)) + 2 * pad;
        float right = getWidth() - pad;
        // A bar that reaches top has its popup spanning top-2·pad-textHeight to top-pad, which
        // leaves the popup 2·pad below the view's upper edge.
        float top = textHeight + 4 * pad;
        // The space below bottom holds one text row plus padding; the labels sit on baseline
        // getHeight()-pad-descent.
        float bottom = getHeight() - textHeight - 2 * pad;
        float middle = (top + bottom) / 2;

        canvas.drawLine(left, top, right, top, linePaint);
        canvas.drawLine(left, middle, right, middle, linePaint);
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        // ascent is negative, so subtracting half of it moves the baseline down and roughly
        // centres the label on its line.
        canvas.drawText(maxGoal, pad, top - fm.ascent / 2, textPaint);
        canvas.drawText(middleGoal, pad, middle - fm.ascent / 2, textPaint);

        // Slots with a label but no value get only the label, and slots with a value but no label
        // get only the bar.
        int count = Math.max(bottomTextList.size(), dataList.size());
        if (count == 0) {
            return;
        }
        // Each bar is half a slot wide, centred in its slot (center ± slot/4).
        float slot = (right - left) / count;
        for (int i = 0; i < count; i++) {
            float center = left + slot * (i + 0.5f);
            if (i < dataList.size()) {
                int value = dataList.get(i);
                // Values are clamped to 0..max. With top 40, bottom 240 and max 100: a value of 25
                // gives 240-200·25/100 = 190, a value of 150 gives 40, and a negative value gives
                // 240, which is a zero-height bar.
                float barTop = bottom - (bottom - top) * Math.min(Math.max(value, 0), max) / max;
                canvas.drawRect(center - slot / 4, barTop, center + slot / 4, bottom, barPaint);
                // Zero and negative values get a bar but no popup.
                if (value > 0) {
                    String text = String.valueOf(value);
                    float halfWidth = popupTextPaint.measureText(text) / 2 + pad;
                    // Because of the clamp, any value at or above max reaches the top line and
                    // gets the green popup.
                    Drawable popup = value >= max ? popupGoal : popupBelowGoal;
                    // The popup box is the text width plus pad on each side and one text row plus
                    // pad tall, ending pad above the bar top.
                    popup.setBounds((int) (center - halfWidth), (int) (barTop - pad - textHeight - pad),
                            (int) (center + halfWidth), (int) (barTop - pad));
                    popup.draw(canvas);
                    // The x position works out to center minus half the text width, which centres
                    // the text inside the popup.
                    canvas.drawText(text, center - halfWidth + pad, barTop - pad - pad / 2 - fm.descent, popupTextPaint);
                }
            }
            if (i < bottomTextList.size()) {
                String text = bottomTextList.get(i);
                // The label is centred under the slot centre on the bottom text row.
                canvas.drawText(text, center - textPaint.measureText(text) / 2, getHeight() - pad - fm.descent, textPaint);
            }
        }
    }
}
