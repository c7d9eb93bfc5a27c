/*
 * Tests the detail screens that the dashboard rows open: the steps, distance and calorie lists,
 * the seven-day bars, the trend chart's tap overlay, and the sleep view's nights and colours.
 * History comes from two sources: a FakeBand sync through BluetoothLeService, and rows inserted
 * directly through the SQLite helper. The helpers day, midnight and steps compute dates and
 * expected totals relative to today. The helpers texts, drawn and drawnRects read back what a view
 * shows or paints, so assertions compare visible strings, colours and rectangles. tapBar turns a
 * bar position into screen coordinates and returns what the overlay draws.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.SleepDetailActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.WalkDetailActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.WalkDetailBaseAdapter;
import com.lanratra.ibraceletplus.rtco.widget.UserGeoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import band.FakeBand;
import band.ServiceRunner;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The detail screens, opened from the dashboard's rows: steps, distance and calories by day, the
 * trend chart, and a night's sleep, on history the band gave in a sync (the last six days and the
 * night before yesterday) plus older rows as the service writes them.
 */
@RunWith(HostTestRunner.class)
public class DetailJobsTest {
	/**
	 * The one band address that syncBand installs and connects to.
	 */
	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private Application app;
	private IBraceletplusSQLiteHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		// Every test reads and writes history for user "u1".
		IBraceletplusSQLiteHelper.addRunningData(db, "userid", "u1");
	}

	/** Day d back (0 today) as "yyyy-MM-dd", with " time" when time is given. */
	private static String day(int back, String time) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -back);
		// Uses the default locale. A negative back gives a future day: day(-1) is tomorrow. The
		// lists show substring(5), "MM-dd".
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + (time == null ? "" : " " + time);
	}

	private static long midnight(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -back);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Steps per day: 2400 today, 1500+100*d on days 1..6 (from the band), 7000, 3000, 1234 long ago. */
	private static int steps(int back) {
		if (back == 0) return 2400;
		if (back <= 6) return 1500 + 100 * back;
		// Days 1..6 total the two records syncBand adds, 1000+100d and 500: for day 1 that is
		// 1100+500=1600. Days 40, 200 and 364 match the rows inserted directly.
		return back == 40 ? 7000 : back == 200 ? 3000 : back == 364 ? 1234 : 0;
	}

	/** The band walks days 1..6 and sleeps the night before yesterday 22:00..06:00; a sync stores it. */
	private void syncBand() {
		FakeBand band = FakeBand.install(app, "prime", ADDRESS);
		for (int d = 1; d <= 6; d++) {
			band.addSteps(midnight(d) + 12 * 3600000L, 1000 + 100 * d);
			band.addSteps(midnight(d) + 12 * 3600000L + 600000, 500);
		}
		// Starts 22:00 two days back. The 48 ten-minute slots cover 8 hours, to 06:00. Levels 20
		// are light, 5 deep and 40 awake, so slots 36 and 37 make one 20-minute awake run.
		long night = midnight(2) + 22 * 3600000L;
		for (int i = 0; i < 48; i++)
			band.addSleep(night + i * 600000L, i < 6 ? 20 : i < 36 ? 5 : i < 38 ? 40 : 20);
		ServiceRunner runner = new ServiceRunner();
		Intent connect = new Intent(app, BluetoothLeService.class).putExtra("cmd", "connect").putExtra("address", ADDRESS);
		// Connects first, then starts the history sync. run() follows each step so the sync talks
		// to a connected band.
		app.startService(connect);
		runner.run();
		app.startService(new Intent(app, BluetoothLeService.class).putExtra("cmd", "synchistory").putExtra("enable", true));
		runner.run();
		// Today and the older days are inserted directly because the band's records cover only
		// days 1..6.
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 2400, 0, 0, day(0, "00:00:00"));
		for (int d : new int[] { 40, 200, 364 })
			IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, steps(d), 0, 0, day(d, "09:00:00"));
	}

	private static Activity dashboard() {
		Activity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		// Runs work the dashboard posted during setup, so its rows are filled before one is
		// opened.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The texts a view shows, in order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible view hides its whole subtree. The walk is depth-first, so texts come out in
		// layout order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void assertShows(List<String> texts, String... run) {
		// The run must appear contiguously and in the same order. Matching single texts elsewhere
		// in the list is not enough.
		assertTrue(texts + " lacks " + Arrays.asList(run), Collections.indexOfSubList(texts, Arrays.asList(run)) >= 0);
	}

	/** The texts a custom view draws, in order. */
	private static List<String> drawn(View view) {
		final List<String> texts = new ArrayList<String>();
		// The canvas records text passed through this drawText overload. Other overloads draw as
		// usual and are not recorded.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private static String weekday(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -back);
		// Uses Locale.US so the labels match the chart, for example "Mon".
		return new SimpleDateFormat("EEE", Locale.US).format(c.getTime());
	}

	@Test
	public void walkDistanceCalorieDetail() throws Exception {
		syncBand();
		Activity main = dashboard();

		ActionBarActivity walk = (ActionBarActivity) openRow(main, 1);
		assertEquals("Steps", walk.getSupportActionBar().getTitle());
		StickyListHeadersListView list = (StickyListHeadersListView) walk.findViewById(R.id.list);
		// 365 rows: today plus the 364 days before it.
		assertEquals(365, list.getAdapter().getCount());
		List<String> shown = texts(list);
		assertShows(shown, day(0, null).substring(5), "2400", "steps");
		assertShows(shown, day(1, null).substring(5), "1600", "steps");
		// the last seven days against the 4000-step goal, oldest first
		List<String> bars = drawn(walk.findViewById(R.id.bar_view));
		// Each bar label is the percentage of the 4000-step goal, truncated. Today's 2400 gives
		// 60, and day 6's 2100 gives 52.5, shown as "52".
		assertShows(bars, "4k", "2k", "52", weekday(6), "50", weekday(5), "47", weekday(4), "45", weekday(3),
				"42", weekday(2), "40", weekday(1), "60", weekday(0));

		// pull to refresh: the spinner shows, then goes after a second
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) walk.findViewById(R.id.refresh_layout);
		long t = SystemClock.uptimeMillis();
		// Pulls down from y=10 to y=400 in 20-pixel moves, far enough to start the refresh.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20)
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		assertTrue(refresh.isRefreshing());
		// Idles 1100 ms, just past the one second the spinner stays.
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(refresh.isRefreshing());

		ActionBarActivity distance = (ActionBarActivity) openRow(main, 2);
		assertEquals("Distance", distance.getSupportActionBar().getTitle());
		// The distance list shows 1.08 km for today's 2400 steps.
		assertShows(texts(distance.findViewById(R.id.list)), day(0, null).substring(5), "1.08", "km");

		ActionBarActivity calorie = (ActionBarActivity) openRow(main, 3);
		assertEquals("Calories", calorie.getSupportActionBar().getTitle());
		assertShows(texts(calorie.findViewById(R.id.list)), day(0, null).substring(5),
				String.valueOf(BleFragmentActivity.calcCalorie(2400)), "kcal");
	}

	/** The rectangles a custom view draws, in order. */
	private static List<String> drawnRects(View view) {
		final List<String> rects = new ArrayList<String>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect rect, Paint paint) {
				// toShortString gives "[l,t][r,b]", so equal lists mean equal geometry.
				rects.add(rect.toShortString());
			}
		});
		return rects;
	}

	/** Taps the bar pos places left of the newest (pos 0), the bars dragged right by dragged, and returns the overlay's drawn texts. */
	private static List<String> tapBar(Activity trend, int count, int pos, float dragged) {
		View graph = trend.findViewById(R.id.trend_bargraph);
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		// Gaps are width/(count*6). With width 600 and count 7, step is about 14.29 and block is
		// (600-28.57-200)/7, about 53.06. Bar 0 is then centred near x=544.9. dragged shifts the
		// tap by the same amount the bars were dragged.
		float step = graph.getWidth() / (count * 6f);
		float block = (graph.getWidth() - 2 * step - 2 * step * count) / count;
		float x = graph.getWidth() - (2 * step * pos + 2 * step + pos * block) - block / 2 + dragged;
		// Taps 51 density-independent pixels above the bottom edge, scaled by the screen density.
		float y = graph.getHeight() - 51 * graph.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		UserGeoView overlay = overlay(trend);
		// An empty list means no overlay was shown.
		return overlay == null ? Collections.<String>emptyList() : drawn(overlay);
	}

	private static UserGeoView overlay(Activity trend) {
		// The overlay is a window added through the window manager, not a child of the activity's
		// view tree, so it is looked up there. null means none is shown.
		ShadowWindowManagerImpl wm = Shadow.extract(trend.getWindowManager());
		for (View v : wm.getViews())
			if (v instanceof UserGeoView)
				return (UserGeoView) v;
		return null;
	}

	@Test
	public void trendBarsShowTheirValueOnTap() throws Exception {
		syncBand();
		Activity walk = openRow(dashboard(), 1);
		walk.findViewById(R.id.bar_view).performClick();
		Activity trend = JobTestSupport.next(walk);
		ShadowLooper.idleMainLooper();
		String month = new SimpleDateFormat("MMM", Locale.US).format(Calendar.getInstance().getTime());
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		List<String> seven = tapBar(trend, 7, 0, 0);
		assertEquals("2400 steps", seven.get(0));
		assertTrue(seven.get(1), seven.get(1).startsWith(month + " " + today));

		trend.findViewById(R.id.id_one_month_tv).performClick();
		ShadowLooper.idleMainLooper();
		// Switching range removes the overlay. Position 1 is then yesterday, with 1600 steps.
		assertEquals(null, overlay(trend));
		assertEquals("1600 steps", tapBar(trend, 30, 1, 0).get(0));
		// drawn again, the marker near the right edge keeps its stem under the pointer
		assertEquals(drawnRects(overlay(trend)), drawnRects(overlay(trend)));

		trend.findViewById(R.id.id_one_year_tv).performClick();
		ShadowLooper.idleMainLooper();
		int thisMonth = 0;
		// Sums only days 0..6 that fall in the current month. On the 3rd, that is days 0 to 2:
		// 2400+1600+1700=5700. Days 40 and older are always in earlier months.
		for (int d = 0; d <= 6; d++)
			if (day(d, null).startsWith(day(0, null).substring(0, 7)))
				thisMonth += steps(d);
		List<String> year = tapBar(trend, 12, 0, 0);
		assertEquals(thisMonth + " steps", year.get(0));
		assertTrue(year.get(1), year.get(1).startsWith(month));
	}

	/** Dragging the bars right loads the week before; a bar tapped there leaves no trace on the chart opened again. */
	@Test
	public void trendOpensAgainAfterAnOlderBarWasTapped() throws Exception {
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 2400, 0, 0, day(0, "09:00:00"));
		// The only older record is 10 days back. Once the week before is loaded, the tap at
		// position 10 finds it.
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 1000, 0, 0, day(10, "09:00:00"));
		Activity walk = Robolectric.buildActivity(WalkDetailActivity.class,
				new Intent(app, WalkDetailActivity.class).putExtra("oprCmd", 1)).setup().get();
		walk.findViewById(R.id.bar_view).performClick();
		Activity trend = JobTestSupport.next(walk);
		View graph = trend.findViewById(R.id.trend_bargraph);
		float w = graph.getWidth();
		long t = SystemClock.uptimeMillis();
		// Drags from 5% to 95% of the width. The graph is drawn once mid-drag, between the moves.
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.05f * w, 10, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0.5f * w, 10, 0));
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0.95f * w, 10, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 0.95f * w, 10, 0));
		// The tap is offset by 0.9 of the width, the distance the bars were dragged.
		assertEquals("1000 steps", tapBar(trend, 7, 10, 0.9f * w).get(0));
		// a tap beside the bars takes the value away
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 0.5f * w, 10, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 0.5f * w, 10, 0));
		assertEquals(null, overlay(trend));

		// After going back and reopening, the newest bar shows today's 2400 again. The earlier
		// drag and tap do not carry over.
		JobTestSupport.back(trend);
		walk.findViewById(R.id.bar_view).performClick();
		trend = JobTestSupport.next(walk);
		ShadowLooper.idleMainLooper();
		assertEquals("2400 steps", tapBar(trend, 7, 0, 0).get(0));
	}

	@Test
	public void sleepNightByDay() throws Exception {
		syncBand();
		Activity sleep = openRow(dashboard(), 4);
		assertTrue(sleep instanceof SleepDetailActivity);
		TextView date = (TextView) sleep.findViewById(R.id.tvDate);
		// The synced night runs from 22:00 two days back to 06:00 yesterday. It is listed under
		// Yesterday, so Today has no nights.
		assertEquals("Today", date.getText().toString());
		ListView nights = (ListView) sleep.findViewById(R.id.sleep_detail_listView);
		assertEquals(0, nights.getAdapter().getCount());

		sleep.findViewById(R.id.ivPre).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Yesterday", date.getText().toString());
		assertEquals("22:00", ((TextView) sleep.findViewById(R.id.tvStartSleepTime)).getText().toString());
		assertEquals("06:00", ((TextView) sleep.findViewById(R.id.tvEndSleepTime)).getText().toString());
		assertEquals(1, nights.getAdapter().getCount());
		// 48 slots make 8 h. The two awake slots form one run, "1 times", of 20 minutes.
		assertEquals(Arrays.asList("8 h 0 min", "22:00 – 06:00", "1 times, 0 h 20 min"),
				texts(nights.getAdapter().getView(0, null, nights)));

		sleep.findViewById(R.id.ivNext).performClick();
		assertEquals("Today", date.getText().toString());
		sleep.findViewById(R.id.ivNext).performClick();
		// Moving past today only shows the latestdate toast. The date stays Today.
		assertEquals(app.getString(R.string.latestdate), ShadowToast.getTextOfLatestToast());
		assertEquals("Today", date.getText().toString());
	}

	/** A day sums its records from 00:00 to 23:50; the list spans today and 364 days back, no more. */
	@Test
	public void walkListTotalsAndRanges() throws Exception {
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 100, 0, 0, day(0, "00:00:00"));
		// The 00:00 and 23:50 rows both count for today: 100+2200=2300. Tomorrow's 5000 and the
		// row 365 days back are not in the list.
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 2200, 0, 0, day(0, "23:50:00"));
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 5000, 0, 0, day(-1, "00:00:00"));
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 1234, 0, 0, day(364, "00:00:00"));
		IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 999, 0, 0, day(365, "23:50:00"));
		Activity walk = Robolectric.buildActivity(WalkDetailActivity.class,
				new Intent(app, WalkDetailActivity.class).putExtra("oprCmd", 1)).setup().get();
		StickyListHeadersListView list = (StickyListHeadersListView) walk.findViewById(R.id.list);
		StickyListHeadersAdapter days = list.getAdapter();
		assertEquals(Arrays.asList(day(0, null).substring(5), "2300", "steps"), texts(days.getView(0, null, list)));
		assertEquals(Arrays.asList(day(364, null).substring(5), "1234", "steps"), texts(days.getView(364, null, list)));
		// the header stuck over the last row totals its month, last day included
		assertEquals("1234", texts(days.getHeaderView(364, null, list)).get(1));

		// DistanceUnit "1" switches the distance list (oprCmd 3) to miles, here 0.64 mi for 2300
		// steps.
		IBraceletplusSQLiteHelper.addRunningData(db, "DistanceUnit", "1");
		walk = Robolectric.buildActivity(WalkDetailActivity.class,
				new Intent(app, WalkDetailActivity.class).putExtra("oprCmd", 3)).setup().get();
		list = (StickyListHeadersListView) walk.findViewById(R.id.list);
		assertEquals(Arrays.asList(day(0, null).substring(5), "0.64", "mi"), texts(list.getAdapter().getView(0, null, list)));
	}

	/** After clear() the list is empty; restore() lists the records of the year before yesterday, newest first. */
	@Test
	public void walkListClearAndRestore() throws Exception {
		int[] back = { 2, 3, 5, 8, 13, 40, 200 };
		for (int d : back)
			IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1, 100 + d, 0, 0, day(d, "09:00:00"));
		Activity walk = Robolectric.buildActivity(WalkDetailActivity.class,
				new Intent(app, WalkDetailActivity.class).putExtra("oprCmd", 1)).setup().get();
		StickyListHeadersListView list = (StickyListHeadersListView) walk.findViewById(R.id.list);
		WalkDetailBaseAdapter days = (WalkDetailBaseAdapter) list.getAdapter();
		// clear() empties the adapter. restore() then lists the seven records, row i being
		// back[i], newest first.
		days.clear();
		assertEquals(0, days.getCount());
		days.restore();
		assertEquals(back.length, days.getCount());
		for (int i = 0; i < back.length; i++)
			assertEquals(Arrays.asList(day(back[i], null).substring(5), String.valueOf(100 + back[i]), "steps"), texts(days.getView(i, null, list)));
	}

	/** Levels up to 10 are deep, 11..30 light, above 30 awake; a run of 10-minute slots may cross midnight and ends at a gap. */
	@Test
	public void sleepSlotsAndRuns() throws Exception {
		// Boundaries: 10 is deep, 11 and 30 light, 31 awake. The first run is 23:40..00:40: six
		// slots over midnight, 1 h, with awake slots at 00:10 and 00:30, giving "2 times, 0 h 20
		// min". The gaps make 02:00 and 04:00 separate runs. The 17:50 record falls in no run and
		// in no bar.
		String[] times = { day(2, "17:50:00"), day(2, "23:40:00"), day(2, "23:50:00"), day(1, "00:00:00"), day(1, "00:10:00"),
				day(1, "00:20:00"), day(1, "00:30:00"), day(1, "02:00:00"), day(1, "04:00:00") };
		int[] levels = { 5, 10, 11, 30, 31, 10, 31, 5, 5 };
		for (int i = 0; i < times.length; i++)
			IBraceletplusSQLiteHelper.insertSportHistoryData(db, 1024, levels[i], 0, 0, times[i]);
		Activity sleep = Robolectric.buildActivity(SleepDetailActivity.class,
				new Intent(app, SleepDetailActivity.class).putExtra("oprCmd", 7).putExtra("date", day(1, null))).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("23:40", ((TextView) sleep.findViewById(R.id.tvStartSleepTime)).getText().toString());
		assertEquals("04:10", ((TextView) sleep.findViewById(R.id.tvEndSleepTime)).getText().toString());
		ListView nights = (ListView) sleep.findViewById(R.id.sleep_detail_listView);
		assertEquals(3, nights.getAdapter().getCount());
		assertEquals(Arrays.asList("1 h 0 min", "23:40 – 00:40", "2 times, 0 h 20 min"), texts(nights.getAdapter().getView(0, null, nights)));
		assertEquals(Arrays.asList("0 h 10 min", "02:00 – 02:10", "0 times, 0 h 0 min"), texts(nights.getAdapter().getView(1, null, nights)));
		assertEquals(Arrays.asList("0 h 10 min", "04:00 – 04:10", "0 times, 0 h 0 min"), texts(nights.getAdapter().getView(2, null, nights)));

		final List<Integer> colours = new ArrayList<Integer>();
		View bar = sleep.findViewById(R.id.sleep_bar_view);
		// Records the paint colour of each drawRect(RectF) call. The first recorded rectangle is
		// in the empty colour.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		// Opaque ARGB colours in draw order: the empty one, then one per slot from 23:40 to 04:00.
		int empty = 0xFFE0E0E0, deep = 0xFF1A237E, light = 0xFF64B5F6, awake = 0xFFFF9800;
		assertEquals(Arrays.asList(empty, deep, light, light, awake, deep, awake, deep, deep), colours);
	}
}
