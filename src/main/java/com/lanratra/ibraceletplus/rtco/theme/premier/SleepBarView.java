/*
 * Draws one horizontal bar of sleep records split into 10-minute slots, each coloured by its step
 * count. setParams must run first: it stores the record map, works out the first and last times
 * and the slot count, and asks for a redraw. onDraw then calls drawChart, which fills the whole
 * canvas with the empty colour and paints one rectangle per record at its slot position. The four
 * paints are built once in the constructor from the colours that initAttrs reads from the layout
 * attributes.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SleepBarView extends View {
	/**
	 * Records keyed by "yyyy-MM-dd HH:mm" strings; the value's step count decides the slot colour.
	 */
	private HashMap<String,SportHistoryItem> hmapHistory;
	/**
	 * Stays 0 until setParams runs, so a draw before that paints only the background and never
	 * reads the still-null map.
	 */
	private long piecesOfBy10Minutes = 0;
    private Paint emptyPaint;
    private Paint deepPaint;
    private Paint lightPaint;
    private Paint awakePaint;	
    private int mEmptyColor;
    private int mDeepColor;
    private int mLightColor;
    private int mAwakeColor;
    private long startTime;
    private long endTime;
    int totalHeight;    
    
    public SleepBarView(Context context, AttributeSet attrs) {
	        super(context, attrs);

	        // load the styled attributes.
	        initAttrs(context, attrs);
	        emptyPaint = new Paint();
	        emptyPaint.setAntiAlias(true);
	        emptyPaint.setColor(mEmptyColor);
	        emptyPaint.setStyle(Paint.Style.FILL);    
	        
	        deepPaint = new Paint();
	        deepPaint.setAntiAlias(true);
	        deepPaint.setColor(mDeepColor);
	        deepPaint.setStyle(Paint.Style.FILL);   	        
	        
	        lightPaint = new Paint();
	        lightPaint.setAntiAlias(true);
	        lightPaint.setColor(mLightColor);
	        lightPaint.setStyle(Paint.Style.FILL);        
	        
	        awakePaint = new Paint();
	        awakePaint.setAntiAlias(true);
	        awakePaint.setColor(mAwakeColor);
	        awakePaint.setStyle(Paint.Style.FILL);

    }
    
    
    /**
     * Read the styled attributes and set the private variables.
     * @param context
     * @param attrs
     */
    private void initAttrs(Context context, AttributeSet attrs) {
	        TypedArray typeArray = context.getTheme().obtainStyledAttributes(
	                        attrs,
	                        R.styleable.SleepBarView,
	                        0, 0);
	        // Each colour attribute that is missing falls back to white.
	        mEmptyColor = typeArray.getColor(R.styleable.SleepBarView_sleepBar0EmptyColor, Color.WHITE);
	        mDeepColor = typeArray.getColor(R.styleable.SleepBarView_sleepBar1DeepColor, Color.WHITE);
	        mLightColor = typeArray.getColor(R.styleable.SleepBarView_sleepBar2LightColor, Color.WHITE);
	        mAwakeColor = typeArray.getColor(R.styleable.SleepBarView_sleepBar3AwakeColor, Color.WHITE);
	        typeArray.recycle();

	}

	public void drawChart(Canvas canvas){
    	//the background of the whole bar
		RectF rectAll = new RectF();
		float x = 0; float y = canvas.getHeight();
		rectAll.left = x;
		rectAll.top = 0;
		rectAll.right = rectAll.left + canvas.getWidth();
		rectAll.bottom = y;
		canvas.drawRect(rectAll, emptyPaint);
		if(piecesOfBy10Minutes > 0){
			int widthp;
			// Integer division: 12 slots on a 365-pixel-wide canvas give 30 px per slot, and the
			// last 5 px keep the empty colour.
			widthp = (int) (canvas.getWidth()/piecesOfBy10Minutes);
	        Object keys[] = hmapHistory.keySet().toArray();
	        // Sorting the key strings gives time order because the fixed-width pattern puts the
	        // larger time fields first.
	        Arrays.sort(keys);	
	        
	        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
	        Calendar cal = null;
	        
	        for(Object key:keys){
	            ParsePosition pos = new ParsePosition(0);  
	            Date dateObj = fmt.parse((String) key,pos);

	            cal = Calendar.getInstance(); 
	            cal.setTime(dateObj);
	            long curTime = cal.getTimeInMillis();
	            // Slot offset from startTime. With startTime 22:00, a record at 23:50 gives index
	            // 11 and is drawn from x=330 to x=360 when widthp is 30.
	            long index = (curTime - startTime)/(10 * 60 * 1000);
	            
		        RectF rectItem = new RectF();
		        x = widthp * index; y = canvas.getHeight();
		        rectItem.left = x;
		        rectItem.top = 0;
		        rectItem.right = rectItem.left + widthp;
		        rectItem.bottom = y;   
		        
				Integer val = hmapHistory.get(key).getStep();
				// Uses the same thresholds as the list rows in SleepDetailActivity: above 30 is
				// awake, 11 to 30 is light, and 10 or less is deep.
				if(val > 30){//awake
					canvas.drawRect(rectItem, awakePaint);
				}
				else if(val > 10){//light 
					canvas.drawRect(rectItem, lightPaint);
				}
				else{ //deep
					canvas.drawRect(rectItem, deepPaint);
				}
	        }
		}    	

    }
    

	@Override
    public void onDraw(Canvas canvas) {
		drawChart(canvas);
    }
	
	/**
	 * Takes startTime from the earliest key and endTime from the latest key plus 10 minutes, then
	 * turns that span into slots. For example, keys from 22:00 to 23:50 give a span from 22:00 to
	 * 24:00, which is 120 minutes or 12 slots. postInvalidate schedules the redraw and may be
	 * called from a non-UI thread. With an empty map no rectangles are drawn, because drawChart
	 * finds no keys.
	 */
	public void setParams(HashMap<String, SportHistoryItem> items){
		this.hmapHistory = items;
		int index = 0;
		Object keys[] = hmapHistory.keySet().toArray();
        Arrays.sort(keys);	
        
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
        Calendar cal = null;
        for(Object key:keys){
        	if(index == 0){
	            ParsePosition pos = new ParsePosition(0);  
	            Date dateObj = fmt.parse((String) key,pos);

	            cal = Calendar.getInstance(); 
	            cal.setTime(dateObj);	    	            
	            startTime = cal.getTimeInMillis();
        		
        	}
        	
        	if(index == keys.length - 1){
	            ParsePosition pos = new ParsePosition(0);  
	            Date dateObj = fmt.parse((String) key,pos);

	            cal = Calendar.getInstance(); 
	            cal.setTime(dateObj);	    
	            
	            // The extra 10 minutes covers the whole last slot, so a single record still gives
	            // one slot.
	            cal.add(Calendar.MINUTE, 10); 
	            endTime = cal.getTimeInMillis();	
        	}
        	index++;
        }
        
        piecesOfBy10Minutes = (endTime - startTime) / (10 * 60 * 1000);
		postInvalidate();		
	}


}
