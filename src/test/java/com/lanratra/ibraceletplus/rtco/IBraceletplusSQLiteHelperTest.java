/*
 * Checks the storage rules the screens depend on, calling IBraceletplusSQLiteHelper's static
 * methods with a helper made in open(). The rules covered are running data, the bound band, sport
 * history and its day and month totals, and alarms. It also checks two SysUtils text conversions.
 * Each test writes rows and then reads them back through the same helper.
 */
package com.lanratra.ibraceletplus.rtco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanratra.ibraceletplus.rtco.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfos;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The rules the screens rest on, through the helper's statics as the screens call them. */
@RunWith(HostTestRunner.class)
public class IBraceletplusSQLiteHelperTest {
	private IBraceletplusSQLiteHelper h;

	@Before
	public void open() {
		// Opens the same database name and version that JobTestSupport and MainScreenJobsTest use,
		// so the three classes read and write the same tables.
		h = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 7);
	}

	@Test
	public void runningDataGivesDefaultReplacesAndDeletes() {
		// No row exists for the key, so the default argument comes back as given.
		assertEquals("45", IBraceletplusSQLiteHelper.getRunningData(h, "StepStride", "45"));
		IBraceletplusSQLiteHelper.addRunningData(h, "username", "a@b.c");
		IBraceletplusSQLiteHelper.addRunningData(h, "username", "d@e.f");
		assertEquals("d@e.f", IBraceletplusSQLiteHelper.getRunningData(h, "username", ""));
		// a screen whose own helper field is still null reads the same store
		assertEquals("d@e.f", IBraceletplusSQLiteHelper.getRunningData(null, "username", ""));
		IBraceletplusSQLiteHelper.delRunningData(h, "username");
		assertEquals("", IBraceletplusSQLiteHelper.getRunningData(h, "username", ""));
	}

	@Test
	public void boundBandIsTheLatestPickAndUnpairLeavesNullAddress() {
		// With nothing bound, getBleDeviceInfo still returns an item; only its address is null.
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h, "u1").getBleDeviceAddress());
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "u1", "base", "AA:BB:CC:DD:EE:01", "base");
		// The later insert for the same user wins: the read returns the "prime" address and type.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "u1", "prime", "AA:BB:CC:DD:EE:02", "prime");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(h, "u1");
		assertEquals("AA:BB:CC:DD:EE:02", item.getBleDeviceAddress());
		assertEquals("prime", item.getType());
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h, "u2").getBleDeviceAddress());
		// An empty type string still clears the user's binding.
		IBraceletplusSQLiteHelper.deleteDeviceInfoData(h, "u1", "");
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h, "u1").getBleDeviceAddress());
	}

	@Test
	public void historyRangesIncludeBothEndsAndStatisticsAddUpRows() {
		// Five rows: three in January under the first argument 1, one in February under 1, and one
		// under 1024 that other-argument queries must not see.
		IBraceletplusSQLiteHelper.insertSportHistoryData(h, 1, 100, 45, 3, "2015-01-01 10:00:00");
		IBraceletplusSQLiteHelper.insertSportHistoryData(h, 1, 200, 90, 6, "2015-01-01 10:10:00");
		IBraceletplusSQLiteHelper.insertSportHistoryData(h, 1, 300, 135, 9, "2015-01-03 00:00:00");
		IBraceletplusSQLiteHelper.insertSportHistoryData(h, 1, 50, 20, 1, "2015-02-01 08:00:00");
		IBraceletplusSQLiteHelper.insertSportHistoryData(h, 1024, 5, 0, 0, "2015-01-01 10:00:00");

		HashMap<String, SportHistoryItem> rows = IBraceletplusSQLiteHelper.getSportHistory(h, "sport_history", 1,
				"2015-01-01 10:00:00", "2015-01-03 00:00:00").getAlHistoryItem();
		// Both ends of the range are inclusive. Rows at 10:00, 10:10 and 2015-01-03 00:00:00
		// match, which gives 3. The February row and the 1024 row are left out.
		assertEquals(3, rows.size());
		assertEquals(5, IBraceletplusSQLiteHelper.getSportHistory(h, "sport_history", 1024,
				"2015-01-01 10:00:00", "2015-01-01 10:00:00").getAlHistoryItem().get("2015-01-01 10:00:00").getStep());

		HashMap<String, SportHistoryItem> days = IBraceletplusSQLiteHelper.getSportHistory(h,
				"sport_history_statistic_day", 1, "2015-01-01", "2015-01-03").getAlHistoryItem();
		// Day totals sum the steps of each day: 2015-01-01 is 100 + 200 = 300, and 2015-01-03 is
		// 300. 2015-01-02 has no row, so there are 2 days.
		assertEquals(2, days.size());
		assertEquals(300, days.get("2015-01-01").getStep());
		assertEquals(300, days.get("2015-01-03").getStep());

		HashMap<String, SportHistoryItem> months = IBraceletplusSQLiteHelper.getSportHistory(h,
				"sport_history_statistic_month", 1, "2015-01", "2015-02").getAlHistoryItem();
		// January is 100 + 200 + 300 = 600. February holds its one row of 50.
		assertEquals(600, months.get("2015-01").getStep());
		assertEquals(50, months.get("2015-02").getStep());
		// A range with no rows yields an empty map, not null.
		assertEquals(0, IBraceletplusSQLiteHelper.getSportHistory(h, "sport_history", 1,
				"2016-01-01", "2016-12-31").getAlHistoryItem().size());
	}

	@Test
	public void alarmsAreKeyedByIdBandAndUser() {
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(h, 0, 1, "Wake", 7, 0, 1, 0, 0x7F, 1, "AABBCCDDEE02", "u1");
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(h, 1, 1, "Gym", 18, 30, 5, 2, 0x3E, 1, "AABBCCDDEE02", "u1");
		// The update matches alarm id 1 for the same band and user. It changes the enable flag to
		// 0 and the hour to 19.
		IBraceletplusSQLiteHelper.updateSimpleAlarmData(h, 1, 0, "Gym", 19, 15, 5, 2, 0x3E, 1, "AABBCCDDEE02", "u1");
		AlarmInfos alarms = IBraceletplusSQLiteHelper.getAlarmInfo(h, 1, "AABBCCDDEE02", "u1", "");
		assertEquals(2, alarms.getAllItem().size());
		// getAllItem is keyed by the alarm id as a Long.
		AlarmInfoItem gym = alarms.getAllItem().get(Long.valueOf(1));
		assertEquals(0, gym.enable);
		assertEquals(19, gym.hour);
		// The same band under another user has no alarms.
		assertEquals(0, IBraceletplusSQLiteHelper.getAlarmInfo(h, 1, "AABBCCDDEE02", "u2", "").getAllItem().size());
		IBraceletplusSQLiteHelper.deleteSimpleAlarmData(h, 0, 1, "AABBCCDDEE02", "u1");
		assertEquals(1, IBraceletplusSQLiteHelper.getAlarmInfo(h, 1, "AABBCCDDEE02", "u1", "").getAllItem().size());
	}

	@Test
	public void firmwareTextAndPasswordHash() {
		assertEquals("HSK_E06+V006", SysUtils.hexStr2Str("48 53 4B 5F 45 30 36 2B 56 30 30 36 00 00 00 00"));
		// The result is the lowercase 32-character hex MD5 digest of the input. signedIn sends
		// this form as the login "pwd".
		assertEquals("5f933566e6a228758725650790720349", SysUtils.calcPasswordMd5("password"));
	}
}
