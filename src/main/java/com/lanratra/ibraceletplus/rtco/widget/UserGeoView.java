/*
 * Draws a callout above a marker rectangle: a white rounded box with two text lines, a triangular
 * pointer, and a vertical bar down to the marker, which is filled white with a 92x92 bitmap on it.
 * The marker Rect and both strings come from the first constructor or setRect, and updateParams
 * turns them into bar and box positions using fixed offsets. onDraw then shifts the box, pointer
 * and bar so they stay on screen. Editing the Rect in place does not recompute the layout; setRect
 * does, and it also invalidates.
 */
package com.lanratra.ibraceletplus.rtco.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.rtco.R;

/**
 * Display user geo info.
 */
public final class UserGeoView extends View {
    /**
     * paint is the white fill for the box, pointer, bar and marker; paint2 has no colour set and
     * only draws the bitmap; mTextPaint draws black text.
     */
    private Paint paint, paint2, mTextPaint;

    private Rect rect = new Rect();
    private Rect lineRect = new Rect();
    private RectF textRectF = new RectF();
    private String dateInfo = "";
    private int width, height, triangle_width;
    private Bitmap newBmp;
    private Canvas canvas;

    private String val = "";
    /**
     * The vertical layout is in pixels: the box spans y 150 to 280 (lineTop minus
     * textPaddingBottom), the pointer fills 280 to 300, and the bar runs from 300 down to 10 px
     * above the marker.
     */
    private int lineTop = 300;
    private int lineWidth = 10;
    private int linePaddingBottom = 10;
    private int textTop = 150;
    private int textWidth = 300;
    private int textPaddingBottom = 20;
    private float textRectRadius = 10;

    /**
     * The fields are set before updateParams because it reads rect; text size is 48 here and 36 in
     * the attribute constructor.
     */
    public UserGeoView(Context context, Rect rect, String val, String dta_time) {
    	super(context);
        this.rect = rect;
        this.val = val;
        this.dateInfo = dta_time;
        updateParams();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);

        //Paint for text
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(this.getResources().getColor(R.color.black));
        mTextPaint.setTextSize(48);

        width = 92;
        height = 92;
        triangle_width = 40;
        // newBmp is a blank 92x92 ARGB bitmap with its own Canvas, and onDraw copies it onto the
        // marker's top-left corner.
        newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(newBmp);
    }

    public UserGeoView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        // rect keeps its empty default here, so the layout comes from a zero rect until setRect
        // supplies one.
        updateParams();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);

        //Paint for text
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(this.getResources().getColor(R.color.black));
        mTextPaint.setTextSize(36);

        width = 92;
        height = 92;
        triangle_width = 40;
        newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(newBmp);
    }

    public Rect getRect() {
    	// Returns the stored object itself, so changes made to it skip updateParams.
    	return rect;
    }

    public void setRect(Rect rect, String val, String dta_time) {
            // Keeps the caller's Rect object rather than a copy.
            this.rect = rect;
            this.val = val;
            this.dateInfo = dta_time;
    	updateParams();
    	invalidate();
    }

    private void updateParams() {
        // Integer division centres both shapes on the marker: for rect x 100..200 the centre is
        // 150, the bar spans 145..155 and the box spans 0..300.
        lineRect.left = (rect.left + rect.right) / 2 - lineWidth / 2;
        lineRect.right = (rect.left + rect.right) / 2 + lineWidth / 2;
        lineRect.top = lineTop;
        lineRect.bottom = rect.top - linePaddingBottom;
        textRectF.left = (rect.left + rect.right) / 2 - textWidth / 2;
        textRectF.right = (rect.left + rect.right) / 2 + textWidth / 2;
        textRectF.top = textTop;
        textRectF.bottom = lineRect.top - textPaddingBottom;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Out of right
        if(textRectF.right > canvas.getWidth() - 10) {
            int paddingRight = (int)(textRectF.right - canvas.getWidth() + 10);
            textRectF.left = textRectF.left - paddingRight;
            textRectF.right = textRectF.right - paddingRight;
        }
        // Out of left
        if(textRectF.left < 10) {
            int paddingLeft = (int)(0 - textRectF.left + 10);
            textRectF.left = textRectF.left + paddingLeft;
            textRectF.right = textRectF.right + paddingLeft;
        }

        /* Draw text rect */
        canvas.drawRoundRect(textRectF, textRectRadius, textRectRadius, paint);

        //Draw text
        float mTxtWidth = mTextPaint.measureText(this.val, 0, this.val.length());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        int mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // Adding 20 to the width places the text 10 px left of the box's true centre; cHeight is
        // 1.2 line heights.
        int cWidth = (int) (mTxtWidth+20);
        int cHeight = (int) (mTxtHeight*1.2);
        // fm.top is negative, so subtracting it moves the baseline down below textRectF.top.
        int baseline = (int) (textRectF.top-5 + (cHeight - fm.bottom + fm.top) / 2 - fm.top);
        canvas.drawText(this.val, textRectF.left+(textRectF.right-textRectF.left-cWidth)/2, baseline, mTextPaint);

        //draw text
        mTxtWidth = mTextPaint.measureText(this.dateInfo, 0, this.dateInfo.length());
        fm = mTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        cWidth = (int) (mTxtWidth+20);
        cHeight = (int) (mTxtHeight*1.2);
        // Both lines share one paint, so this baseline equals the first; the date is drawn one
        // cHeight lower.
        baseline = (int) (textRectF.top-5 + (cHeight - fm.bottom + fm.top) / 2 - fm.top);
        canvas.drawText(this.dateInfo, textRectF.left+(textRectF.right-textRectF.left-cWidth)/2, baseline + cHeight, mTextPaint);

        /* Draw triangle */
        Path path = new Path();
        // The pointer is 40 px wide and centred on the marker, running from the box bottom to the
        // bar top.
        float triangleLeft = (rect.left + rect.right) / 2 - triangle_width / 2;
        float triangleRight = (rect.left + rect.right) / 2 + triangle_width / 2;
        float triangleCenter = (rect.left + rect.right) / 2;
        float triangleTop = textRectF.bottom;
        float triangleBottom= lineRect.top;
        // If the pointer crosses the box's right rounded corner, the pointer and bar shift left by
        // the overlap. For example, with the box right at 300 and radius 10, a pointer right edge
        // of 310 shifts 20.
        if(triangleRight > textRectF.right - textRectRadius) {
        	float paddingRight = triangleRight - (textRectF.right - textRectRadius);
            triangleLeft = triangleLeft - paddingRight;
            triangleRight = triangleRight - paddingRight;
            triangleCenter = triangleCenter - paddingRight;
			lineRect.left = (int) (triangleCenter - lineWidth / 2);
			lineRect.right = (int) (triangleCenter + lineWidth / 2);
        }

        path.moveTo(triangleLeft, triangleTop);
        path.lineTo(triangleRight, triangleTop);
        path.lineTo(triangleCenter, triangleBottom);
        path.close();
        canvas.drawPath(path, paint);

        /* Draw line rect */
        canvas.drawRect(lineRect, paint);

        /* Draw bitmap */
        canvas.drawRect(rect, paint);
        // The marker area is filled white first, then the bitmap is drawn at its top-left corner.
        canvas.drawBitmap(newBmp, rect.left, rect.top, paint2);
    }

    /**
     * Compress bitmap to new width and height
     */
    private Bitmap compressBmp(Bitmap bm, float nWidth, float nHeight) {
        // These locals shadow the fields; for example, scaling 92x92 to 46x46 gives 0.5 on each
        // axis, with filtering on.
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = nWidth / width;
        float scaleHeight = nHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }
}
