/*
 * Adapter that feeds a sticky-header list of per-day activity figures. The constructor makes one
 * zero-filled slot per day, newest first, and adds each day's step totals from the daily
 * sport_history table into its slot. It then precomputes the section start positions and labels,
 * which the section indexer methods and the header totals in getHeaderView both read. Rows and
 * headers show steps, distance or calories according to the command code. clear empties the data,
 * and restore reloads it from stored records only. The section arrays must be rebuilt whenever
 * mDayItems is replaced.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SportHistory;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * BaseAdapter supplies the day rows, StickyListHeadersAdapter groups consecutive rows under a
 * period header, and SectionIndexer maps between sections and rows for fast scrolling.
 */
public class WalkDetailBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	private final Context mContext;
	/**
	 * Row position equals array index. After the constructor, slot i holds the date today minus i
	 * days. clear and restore replace the whole array.
	 */
	public SportHistoryItem[] mDayItems;
	private String[] mMonthDesc;
	private String mUnit="";
    /**
     * Selects what rows and headers show: 1 is raw steps, 3 is distance and 4 is calories. Any
     * other value leaves the value text unset.
     */
    private int mOprCmd;
	/**
	 * Ascending start positions of each section, kept parallel to mSectionLetters.
	 */
	private int[] mSectionIndices;
	private String[] mSectionLetters;
	private LayoutInflater mInflater;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Sets both the number of slots the constructor creates and the length of the query window.
	 */
	private static int max_days=365;
	private String mCurWeek="";
	private String mDateFormat="";
	// distances are shown in km, or in miles when DistanceUnit is "1"
	private double mDistanceRate=1.0;
	
	public WalkDetailBaseAdapter(Context context, IBraceletplusSQLiteHelper helper, String dateFormat, String curWeek, String[] monthDesc, String unit, int oprCmd){
		mDayItems = new SportHistoryItem[max_days];
		mContext = context;
		iBraceletplusHelper=helper;
		mCurWeek=curWeek;
		mDateFormat=dateFormat;
		mMonthDesc=monthDesc;
		mUnit=unit;
		mOprCmd=oprCmd;
		mInflater = LayoutInflater.from(context);
		if(IBraceletplusSQLiteHelper.getRunningData(helper, "DistanceUnit", "0").equals("1")){
			mDistanceRate=CommonAttributes.KM2MILE;
		}
		//get Date
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// end_date is tomorrow so that today's records fall inside the query. start_date is
			// today minus 364 days, the date of the oldest slot.
			Date now = new Date();
			Calendar rightNow = Calendar.getInstance();
			rightNow.setTime(now);
			rightNow.add(Calendar.DATE, 1);
			Date endDate = rightNow.getTime();
			String end_date = formatter.format(endDate);
			
			Calendar lastDate = Calendar.getInstance(); 
			lastDate.add(Calendar.DATE,-max_days+1);
	        Date startDate = lastDate.getTime();
	        String start_date = formatter.format(startDate);
	        
	        SportHistory purposeHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history",CommonAttributes.history_date_daily, start_date, end_date);
		    
	        HashMap<String, SportHistoryItem>  hmapHistory=purposeHistory.getAlHistoryItem () ;
	        Iterator iter = hmapHistory.entrySet().iterator(); 
			// Every day gets a zero-step slot first, so a day with no stored record still shows 0.
			for(int i=0;i<max_days;i++){
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    		rightNow.setTime(now);
	    		rightNow.add(Calendar.DATE, 0-i);
	    		Date dt1=rightNow.getTime();
	    		String dateStr = sdf.format(dt1);
	    		mDayItems[i]=new SportHistoryItem(0,0,0,dateStr);
	    	}
	    	// Only codes 1, 3 and 4 load history and build sections. All three do it the same way,
	    	// because the stored value is always steps and conversion happens at display time.
	    	switch (oprCmd) {
				case 1:
			    	while (iter.hasNext()) { 
		    	        Map.Entry entry = (Map.Entry) iter.next(); 
		    	        SportHistoryItem historyItem= (SportHistoryItem)entry.getValue();
		    	        String theDay=historyItem.getAddDateFormatYYMMDD();
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        	Date today =new Date();
			        	ParsePosition pos = new ParsePosition(0);
			        	// Parsing a date-only string gives local midnight of that day. At 15:00
			        	// today, a record dated yesterday is 39 hours back, which integer division
			        	// turns into slot 1. A record dated today is 15 hours back, giving slot 0.
			        	Date theDate = formatter.parse(theDay, pos);
	
		    			long l=today.getTime()-theDate.getTime();
			        	long d=l/1000/60/60/24;
			        	// Steps are added rather than assigned, so several records that map to the
			        	// same day accumulate in one slot.
			        	mDayItems[(int)d].setStep(mDayItems[(int)d].getStep()+historyItem.getStep());
		    	    } 
			    	// Sections are built after the step totals are in place. getSectionIndices
			    	// must run before getSectionLetters, which reads mSectionIndices.
			    	mSectionIndices = getSectionIndices();
		        	mSectionLetters = getSectionLetters();
					break;
				case 2:
					
					break;
				case 3:
			    	while (iter.hasNext()) { 
		    	        Map.Entry entry = (Map.Entry) iter.next(); 
		    	        SportHistoryItem historyItem= (SportHistoryItem)entry.getValue();
		    	        String theDay=historyItem.getAddDateFormatYYMMDD();
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        	Date today =new Date();
			        	ParsePosition pos = new ParsePosition(0);
			        	Date theDate = formatter.parse(theDay, pos);
	
		    			long l=today.getTime()-theDate.getTime();
			        	long d=l/1000/60/60/24;
			        	mDayItems[(int)d].setStep(mDayItems[(int)d].getStep()+historyItem.getStep());
		    	    } 
			    	mSectionIndices = getSectionIndices();
		        	mSectionLetters = getSectionLetters();
					break;
				case 4:
			    	while (iter.hasNext()) { 
		    	        Map.Entry entry = (Map.Entry) iter.next(); 
		    	        SportHistoryItem historyItem= (SportHistoryItem)entry.getValue();
		    	        String theDay=historyItem.getAddDateFormatYYMMDD();
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        	Date today =new Date();
			        	ParsePosition pos = new ParsePosition(0);
			        	Date theDate = formatter.parse(theDay, pos);
	
		    			long l=today.getTime()-theDate.getTime();
			        	long d=l/1000/60/60/24;
			        	mDayItems[(int)d].setStep(mDayItems[(int)d].getStep()+historyItem.getStep());
		    	    } 
			    	mSectionIndices = getSectionIndices();
		        	mSectionLetters = getSectionLetters();
					break;
			}
    }
	
	/**
	 * Records each position where the period label changes, so same-label days must be contiguous.
	 * Labels A,A,B,B,C give [0,2,4]. Position 0 always starts a section, so a non-empty list never
	 * yields an empty result; an empty one (restore() finding no records) yields no sections.
	 */
	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		if (mDayItems.length == 0) {
			return new int[] { };
		}
		String lastFirstChar = SysUtils.getPeriodDayOFWeek(mDayItems[0].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc);
		sectionIndices.add(0);
		for (int i = 1; i < mDayItems.length; i++) {				
			String firstChar = SysUtils.getPeriodDayOFWeek(mDayItems[i].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc);			
			if (!firstChar.equalsIgnoreCase(lastFirstChar)){
				// The label is recomputed here instead of reusing firstChar, so getPeriodDayOFWeek
				// runs twice for every boundary row.
				lastFirstChar = SysUtils.getPeriodDayOFWeek(mDayItems[i].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc);
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}		
		return sections;
	}

	/**
	 * Produces the label of each section's first row, in the same order as mSectionIndices. These
	 * labels are the objects getSections returns to the fast-scroll indexer.
	 */
	private String[] getSectionLetters() {
		String[] letters = new String[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			letters[i] = SysUtils.getPeriodDayOFWeek(mDayItems[mSectionIndices[i]].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc);
		}
		return letters;
	}

	@Override
	public int getCount() {
		// The count tracks the current array: 365 after the constructor, 0 after clear, and the
		// number of stored records after restore.
		return mDayItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mDayItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row view keeps its TextViews in the tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.detail_list_item_layout, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.step = (TextView) convertView.findViewById(R.id.step);
			holder.unit = (TextView) convertView.findViewById(R.id.unit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(mDayItems[position].getAddDateFormatMMDD());
		switch (mOprCmd) {
            case 1:
            	holder.step.setText(String.valueOf(mDayItems[position].getStep()));
                break;
            case 3:
            	// The calcDistance result is multiplied by the unit rate, divided by 1000 and
            	// rounded half-up to two decimals. For example, 1234.5 at rate 1.0 gives 1.2345,
            	// shown as 1.23. Going through doubleValue drops trailing zeros, so 1.20 displays
            	// as "1.2".
            	String distanceString = String.valueOf((new BigDecimal((BleFragmentActivity.calcDistance(mDayItems[position].getStep()) * mDistanceRate / 1000.0))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            	holder.step.setText(distanceString);
                break;
            case 4:
                holder.step.setText(String.valueOf(BleFragmentActivity.calcCalorie(mDayItems[position].getStep())));
                break;
		}
		holder.unit.setText(mUnit);
		return convertView;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.detail_list_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.step = (TextView) convertView.findViewById(R.id.step);
			holder.unit = (TextView) convertView.findViewById(R.id.unit);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		CharSequence headerChar = SysUtils.getPeriodDayOFWeek(mDayItems[position].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc);

		holder.text.setText(headerChar);
		//get total
		
		int nTotal=0;
        // the sticky header is asked for the first visible row, which may lie inside a section
        int headerPosition=mSectionIndices[getSectionForPosition(position)];
        int endPosition=position;
        // Finds the section that starts at headerPosition and ends just before the next section's
        // start, or at the end of the array for the last section. With starts [0,2,4] and 6 rows,
        // position 3 gives header 2 and end 4.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if(mSectionIndices[i]==headerPosition){
            	if(i<mSectionIndices.length-1){
            		endPosition=mSectionIndices[i+1];
            	}else{
            		endPosition=mDayItems.length;
            	}
            }
        }
        
        // Sums the raw steps of every row in the section; in that example, rows 2 and 3.
        for(int i=headerPosition;i<endPosition;i++){
			nTotal+=mDayItems[i].getStep();
			
        }
        switch (mOprCmd) {
            case 1:
            	String totalStr = String.valueOf(nTotal);
    			holder.step.setText(totalStr);
    			break;
            case 3:
    			// The distance and calorie totals are converted from the summed steps, so they can
    			// differ from the sum of the rounded row values.
    			String distanceString = String.valueOf((new BigDecimal((BleFragmentActivity.calcDistance(nTotal) * mDistanceRate / 1000.0))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            	holder.step.setText(distanceString);
                break;
            case 4:
            	String totalCal = String.valueOf(BleFragmentActivity.calcCalorie(nTotal));
            	holder.step.setText(totalCal);
                break;
        }
		
		holder.unit.setText(mUnit);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows whose period label is equal share a header id, and the list groups consecutive rows
		// with equal ids under one sticky header.
		return SysUtils.getPeriodDayOFWeek(mDayItems[position].getAddDateFormatYYMMDD(),mDateFormat,mCurWeek,mMonthDesc).hashCode();
	}

	class HeaderViewHolder {
		TextView text;
		public TextView step;
		public TextView unit;
	}

	class ViewHolder {
		TextView text;
		public TextView step;
		public TextView unit;
	}

	@Override
	public int getPositionForSection(int section) {
		// With no sections, every request maps to the top row.
		if (mSectionIndices.length == 0) {
			return 0;
		}
		// Out-of-range section numbers are clamped to the first or last section instead of
		// failing.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section just before the first start that lies beyond the position. With
		// starts [0,2,4], position 3 stops at start 4 and returns section 1. Position 5 passes
		// every start and returns the last section, 2.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}
	
    public void clear() {
        // Empty arrays make getCount return 0 and leave the section lookups with nothing to index,
        // so the list shows no rows or headers.
        mDayItems = new SportHistoryItem[] { };
        mSectionIndices=new int[] { };
        mSectionLetters=new String[] { };
        notifyDataSetChanged();
    }

    public void restore() {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(now);
		// Here start_date is yesterday and end_date is max_days earlier than that, so the query
		// runs from end_date to start_date.
		rightNow.add(Calendar.DATE, -1);
		Date newDate2 = rightNow.getTime();
		String start_date = formatter.format(newDate2);
		
		// Moves a further max_days back from yesterday, so the window covers 366 dates ending
		// yesterday.
		rightNow.add(Calendar.DATE,-max_days);
		newDate2 = rightNow.getTime();
		String end_date = formatter.format(newDate2);
		
        SportHistory purposeHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history",CommonAttributes.history_date_daily, end_date, start_date);
        HashMap<String, SportHistoryItem>  hmapHistory=purposeHistory.getAlHistoryItem () ;
        // Copying into a TreeMap sorts the records by key, and descendingMap walks them from the
        // highest key to the lowest.
        Iterator iter = new TreeMap<String, SportHistoryItem>(hmapHistory).descendingMap().entrySet().iterator(); 
        // The array holds one row per stored record, so days without a record get no row, unlike
        // the zero-filled slots the constructor builds.
        mDayItems = new SportHistoryItem[hmapHistory.size()];
        int i=0;
        // Slots are filled newest first, one record each, from slot 0.
        while (iter.hasNext()) { 
	        Map.Entry entry = (Map.Entry) iter.next(); 
	        SportHistoryItem historyItem= (SportHistoryItem)entry.getValue();
	        mDayItems[i]=historyItem;
	        i++;
	    } 
    	// Sections are rebuilt for the new array before the list is told to redraw, because
    	// headers and fast scrolling read them.
    	mSectionIndices = getSectionIndices();
    	mSectionLetters = getSectionLetters();
        notifyDataSetChanged();
    }
}
