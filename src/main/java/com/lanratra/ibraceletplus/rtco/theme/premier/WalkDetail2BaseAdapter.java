/*
 * Builds a year of per-day totals from the sport history table and shows them in a list with
 * sticky headers and a section index. The constructor fills 365 slots, where slot i is i days
 * before today and starts at zero. It then adds each history record into the slot for its day:
 * steps in mode 1, calcDistance of the steps in mode 3, or calcCalorie of the steps in mode 4.
 * Sections are runs of neighbouring slots whose SysUtils.getPeriodDayOFWeek label is the same. The
 * header, header id and indexer methods all read the shared mSectionIndices and mSectionLetters
 * arrays, which are built after the slots are filled. clear empties all three arrays, and restore
 * refills the slots from a fresh query and rebuilds the sections.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WalkDetail2BaseAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private final Context mContext;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    
    /**
     * Number of day slots, and the fixed length of mDayItems built below.
     */
    private static int max_days = 365;
    /**
     * Index i holds the day i days before today; its step field carries the current mode's value
     * (steps, distance or calories), not always raw steps.
     */
    public SportHistoryItem[] mDayItems = new SportHistoryItem[max_days];
    /**
     * mCurWeek, mDateFormat and mMonthDesc are only passed through to SysUtils.getPeriodDayOFWeek
     * to build row and header labels.
     */
    private String mCurWeek = "";
    private String mDateFormat = "";
    private String mUnit = "";
    private String[] mMonthDesc;
    /**
     * Mode selector used by the constructor, getView and getHeaderView: 1 steps, 3 distance, 4
     * calories; any other value leaves every slot at zero and builds no section arrays.
     */
    private int mOprCmd;

    private LayoutInflater mInflater;

    /**
     * Parallel to mSectionLetters: entry k is the first slot of section k, in ascending order.
     */
    private int[] mSectionIndices;
    private String[] mSectionLetters;

    public WalkDetail2BaseAdapter(Context context, IBraceletplusSQLiteHelper iBraceletplusHelper, String dateFormat, String curWeek, String[] monthDesc, String unit, int oprCmd) {
        mContext = context;
        this.iBraceletplusHelper = iBraceletplusHelper;
        mCurWeek = curWeek;
    	mDateFormat = dateFormat;
    	mMonthDesc = monthDesc;
    	mUnit = unit;
        mOprCmd = oprCmd;
        mInflater = LayoutInflater.from(context);
        
		// The query's upper bound is tomorrow, so records dated today fall inside the range.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(now);
		rightNow.add(Calendar.DAY_OF_MONTH, +1);
		Date date = rightNow.getTime();
		String end_date = formatter.format(date);// tomorrow

		Calendar lastDate = Calendar.getInstance();
		// The lower bound is 364 days back, so the queried span lines up with slots 0 through 364.
		lastDate.add(Calendar.DATE, -364);// 364 days back
		Date dateLast = lastDate.getTime();
        String start_date = formatter.format(dateLast);
        
        SportHistory purposeHistory = IBraceletplusSQLiteHelper.getSportHistory(this.iBraceletplusHelper,
        		"sport_history", CommonAttributes.history_date_daily, start_date, end_date);
    	HashMap<String, SportHistoryItem> hmapHistory = purposeHistory.getAlHistoryItem();
    	Iterator<Map.Entry<String, SportHistoryItem>> iter = hmapHistory.entrySet().iterator();
    	//获取一年的日期
        for (int i=0; i < max_days; i++)  
        {  
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// rightNow was moved to tomorrow above, so it is reset to now on each pass; without
			// this, the negative offsets would pile up across iterations.
			rightNow.setTime(now);
    	    rightNow.add(Calendar.DATE, 0-i);  
    	    Date dt1 = rightNow.getTime();
    	    String dateStr = sdf.format(dt1);

    	    // Each slot starts at zero and holds the day's yyyy-MM-dd string, which later drives
    	    // its labels and sections.
    	    mDayItems[i] = new SportHistoryItem(0, 0, 0, dateStr);
        }  
        
        switch (oprCmd) {
        case 1:
	    	while (iter.hasNext() ){
	    		Map.Entry<String, SportHistoryItem> entry = iter.next();
	    		SportHistoryItem theHistoryItem = entry.getValue();
	    		
				String theDay = theHistoryItem.getAddDateFormatYYMMDD();
				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
				Date now1 = new Date();
				ParsePosition pos1 = new ParsePosition(0);
				// The record's day parses to midnight, so the slot index is the whole days elapsed
				// since then: at 15:00 today the gap is 15 hours, giving slot 0; at 15:00 two days
				// later it is 63 hours, giving 63/24 = 2.
				Date theDate = formatter1.parse(theDay, pos1);
				long totalsecond=(now1.getTime()-theDate.getTime())/1000; 
				long minute = totalsecond / 60; 
				long hour = minute / 60;
				int dishour = (int)hour;
				int disday = dishour / 24;
				
				// Adds rather than assigns, so several records for the same day sum into one slot.
				mDayItems[disday].setStep(mDayItems[disday].getStep() + theHistoryItem.getStep());
	    	}
	    	
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
            break;
        case 3:
	    	while (iter.hasNext() ){
	    		Map.Entry<String, SportHistoryItem> entry = iter.next();
	    		SportHistoryItem theHistoryItem = entry.getValue();
	    		
				String theDay = theHistoryItem.getAddDateFormatYYMMDD();
				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
				Date now1 = new Date();
				ParsePosition pos1 = new ParsePosition(0);
				Date theDate = formatter1.parse(theDay, pos1);
				long totalsecond=(now1.getTime()-theDate.getTime())/1000; 
				long minute = totalsecond / 60; 
				long hour = minute / 60;
				int dishour = (int)hour;
				int disday = dishour / 24;
	    		
				// The distance is stored in the step field; getView and getHeaderView divide it by
				// 1000 for display.
				int distance = BleFragmentActivity.calcDistance(theHistoryItem.getStep());
				
				mDayItems[disday].setStep(mDayItems[disday].getStep() + distance);
	    	}
	    	
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
            break;
        case 4:
	    	while (iter.hasNext() ){
	    		Map.Entry<String, SportHistoryItem> entry = iter.next();
	    		SportHistoryItem theHistoryItem = entry.getValue();
	    		
				String theDay = theHistoryItem.getAddDateFormatYYMMDD();
				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
				Date now1 = new Date();
				ParsePosition pos1 = new ParsePosition(0);
				Date theDate = formatter1.parse(theDay, pos1);
				long totalsecond=(now1.getTime()-theDate.getTime())/1000; 
				long minute = totalsecond / 60; 
				long hour = minute / 60;
				int dishour = (int)hour;
				int disday = dishour / 24;
	    		
				// The calorie value is also stored in the step field and shown unscaled.
				int calorie = BleFragmentActivity.calcCalorie(theHistoryItem.getStep());
				
				mDayItems[disday].setStep(mDayItems[disday].getStep() + calorie);
	    	}

	    	mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
            break;
        }
    }

    /**
     * Returns the start position of each run of slots that share a label. Slot 0 always starts the
     * first section, so mDayItems must not be empty.
     */
    private int[] getSectionIndices() {
        // A new section starts wherever a slot's label differs from the previous section's label;
        // for labels A, A, B, B, B the result is [0, 2].
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        String lastFirstChar = SysUtils.getPeriodDayOFWeek(mDayItems[0].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc);
        sectionIndices.add(0);
        for (int i = 1; i < mDayItems.length; i++) {
        	String firstChar = SysUtils.getPeriodDayOFWeek(mDayItems[i].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc);
            if (!firstChar.equalsIgnoreCase(lastFirstChar)) {
            	lastFirstChar = SysUtils.getPeriodDayOFWeek(mDayItems[i].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc);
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
     * Each section is labelled with the label of its first slot, so this array has the same length
     * as mSectionIndices.
     */
    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
        	letters[i] = SysUtils.getPeriodDayOFWeek(mDayItems[mSectionIndices[i]].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc);
        }
        return letters;
    }

    @Override
    public int getCount() {
        // This is 365 after construction and 0 after clear.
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
        // The row shows the slot's month-day date.
        holder.text.setText(mDayItems[position].getAddDateFormatMMDD());
        switch (mOprCmd) {
        case 1:
        case 4:
    	    holder.step.setText(String.valueOf(mDayItems[position].getStep()));
	        break;
        case 3:
            // Mode 3 shows the value divided by 1000, rounded half-up to two places; for example,
            // 1234 is shown as 1.23.
            String distanceString = String.valueOf(new BigDecimal(mDayItems[position].getStep()/1000.0).setScale(2, BigDecimal.ROUND_HALF_UP)
            		.doubleValue());
    	    holder.step.setText(distanceString);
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
        // set header text as the period label of this position

        CharSequence headerChar = SysUtils.getPeriodDayOFWeek(mDayItems[position].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc);
        holder.text.setText(headerChar);
        
        // find the end position (exclusive) of the section starting at this position
        int endPosition = 0;
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (mSectionIndices[i] == position) {
                if (i < mSectionIndices.length - 1) {
                	endPosition = (mSectionIndices[i+1]);
                } else {
                	endPosition = mDayItems.length;
                }
            }
        }
        
        // Sums the section's slots; with section starts [0, 2], the header at 0 sums slots 0 and
        // 1, and the last section runs to the end of the array.
        int step = 0;
        for (int i = position; i < endPosition; i++) {
            step += mDayItems[i].getStep();
		}

        // Same per-mode formatting as getView, applied to the section total.
        switch (mOprCmd) {
        case 1:
        case 4:
        	String stepString = String.valueOf(step);
    	    holder.step.setText(stepString);
        	break;
        case 3:
    	    String distanceString = String.valueOf(new BigDecimal(step/1000.0).setScale(2, BigDecimal.ROUND_HALF_UP)
    	    		.doubleValue());
    	    holder.step.setText(distanceString);
        	break;
        }
        holder.unit.setText(mUnit);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // return the period label as ID because this is what
        // headers are based upon
        return SysUtils.getPeriodDayOFWeek(mDayItems[position].getAddDateFormatYYMMDD(), mDateFormat, mCurWeek, mMonthDesc).hashCode();
    }

    @Override
    public int getPositionForSection(int section) {
    	// After clear there are no sections, so 0 is returned.
    	if (mSectionIndices.length == 0) {
            return 0;
        }
        // Out-of-range section numbers are clamped; with three sections, section 10 maps to the
        // start of section 2.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section whose start is not after position; with starts [0, 2, 5],
        // position 3 stops at 5 and returns 1.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        // Returns the field itself, not a copy.
        return mSectionLetters;
    }

    /**
     * After this, getCount is 0 and the indexer methods see empty arrays.
     */
    public void clear() {
        mDayItems = new SportHistoryItem[0];
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    public void restore() {
		// start_date is yesterday and end_date is max_days before that; they are passed to
		// getSportHistory in that order.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(now);
		rightNow.add(Calendar.DAY_OF_MONTH, -1);
		Date date = rightNow.getTime();
        String start_date = formatter.format(date);
        
        rightNow.add(Calendar.DATE, -max_days);
        date = rightNow.getTime();
        String end_date = formatter.format(date);
        
        SportHistory purposeHistory = IBraceletplusSQLiteHelper.getSportHistory(this.iBraceletplusHelper, 
        		"sport_history", CommonAttributes.history_date_daily, start_date, end_date);
    	HashMap<String, SportHistoryItem> hmapHistory = purposeHistory.getAlHistoryItem();
    	Iterator<Map.Entry<String, SportHistoryItem>> iter = hmapHistory.entrySet().iterator();
    	
    	// Records are copied into slots in HashMap iteration order starting at 0, so a slot's
    	// index here does not follow from its date, and slots past the record count keep their
    	// previous items.
    	int i = 0;
    	while (iter.hasNext() ){
    		Map.Entry<String, SportHistoryItem> entry = iter.next();
    		mDayItems[i] = entry.getValue();
    		i++;
    	}
    	
        // The sections are rebuilt from the new slot contents before the list is notified, so the
        // headers match the data.
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();
    }

    /**
     * Holds the header's views in the view's tag so recycled headers skip findViewById.
     */
    class HeaderViewHolder {
    	TextView text;
    	public TextView step;
    	public TextView unit;
    }
    
    /**
     * Holds the same three views for list rows, reused through the convertView tag.
     */
    class ViewHolder {
    	TextView text;
    	public TextView step;
    	public TextView unit;
    }
}
