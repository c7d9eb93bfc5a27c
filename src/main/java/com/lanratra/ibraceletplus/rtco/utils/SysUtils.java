package com.lanratra.ibraceletplus.rtco.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.R;

/**
 * App-wide helpers: server request fields, phone info, files on external storage, MD5, and the
 * week/month labels of the history screens. Weeks start on Sunday (as DateUtil.getYearWeek).
 */
public class SysUtils
{
	/**
	 * Index 0 is January, 11 is December.
	 */
	private static final int[] arrMonthDes = { R.string.month_jan, R.string.month_feb, R.string.month_mar, R.string.month_apr,
			R.string.month_may, R.string.month_jun, R.string.month_jul, R.string.month_aug, R.string.month_sep, R.string.month_oct,
			R.string.month_nov, R.string.month_dec };

	/**
	 * Index 0 is Sunday. This matches Calendar.DAY_OF_WEEK minus 1.
	 */
	private static final int[] arrWeekDes = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wendy,
			R.string.thursday, R.string.friday, R.string.saturday };

	public static String getApiVersion()
	{
		return CommonAttributes.IPSVR_VERSION;
	}

	public static String getVID()
	{
		return CommonAttributes.VID;
	}

	public static String getPhoneId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPhoneName()
	{
		// PHONENAME_FMT receives the manufacturer first, then the model.
		return String.format(CommonAttributes.PHONENAME_FMT, Build.MANUFACTURER, Build.MODEL);
	}

	public static String getPhoneOS(Context context)
	{
		return CommonAttributes.OS + " " + Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string, never null.
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network, or while it is still connecting.
		return info != null && info.isConnected();
	}

	// new unique user id
	public static String createUID()
	{
		return UUID.randomUUID().toString();
	}

	// lowercase hex MD5 of the UTF-8 password
	public static String calcPasswordMd5(String password)
	{
		try {
			// Every failure, including a null password, yields "" instead of throwing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff keeps negative bytes to two digits (byte -1 gives "ff"), so the result is
				// always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// "48 53 4B 00 00" -> "HSK": spaced hex bytes to text, zero bytes dropped
	public static String hexStr2Str(String hex)
	{
		StringBuilder sb = new StringBuilder();
		// Splits on runs of whitespace. A blank input reaches parseInt("") and throws
		// NumberFormatException, as does any non-hex part. Each part becomes one char, with no
		// charset decoding.
		for (String part : hex.trim().split("\\s+")) {
			int b = Integer.parseInt(part, 16);
			if (b != 0)
				sb.append((char) b);
		}
		return sb.toString();
	}

	// makes external storage root + relDir; returns its absolute path without trailing "/", or "" if it cannot be made
	public static String createSDCardDir(String relDir)
	{
		File dir = new File(Environment.getExternalStorageDirectory(), relDir);
		// mkdirs returns false for a directory that already exists, so success is judged by
		// isDirectory.
		dir.mkdirs();
		return dir.isDirectory() ? dir.getAbsolutePath() : "";
	}

	public static boolean fileIsExists(String path)
	{
		return new File(path).exists();
	}

	public static boolean deleteFile(String path)
	{
		File file = new File(path);
		// False both when the file was missing and when deletion failed.
		return file.exists() && file.delete();
	}

	// whole file, or an empty array on error
	public static byte[] readFileSdcardFileBuffer(String path)
	{
		FileInputStream in = null;
		// An unreadable file and an empty file both give a zero-length array.
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		} finally {
			try {
				// Close errors are ignored because the content is already read or the error
				// already returned.
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	// string id of the month name, 0 = January
	public static int getMonthDes(int month)
	{
		// Valid for 0..11. DateUtil.getMonth returns 1..12, so subtract 1 first.
		return arrMonthDes[month];
	}

	// string id of the weekday name, 0 = Sunday
	public static int getWeekDes(int dayOfWeek)
	{
		// Valid for 0..6. Calendar.DAY_OF_WEEK is 1..7, so subtract 1 first.
		return arrWeekDes[dayOfWeek];
	}

	// "yyyy-MM-dd" of the Sunday starting the week of date
	public static String convertWeekFirstDayByDate(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.SUNDAY is 1, so this steps back DAY_OF_WEEK - 1 days: a Wednesday (4) moves
		// back 3.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return DateUtil.toDateYYYYMMDD(c.getTime());
	}

	// "yyyy-MM-dd" of the Saturday ending the week of date
	public static String convertWeekLastDayByDate(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.SATURDAY is 7, so a Wednesday (4) moves ahead 3 days and a Saturday stays.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK));
		return DateUtil.toDateYYYYMMDD(c.getTime());
	}

	// week of year of a "yyyy-MM-dd" date
	public static int convertWeekOfYearByDate(String date)
	{
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so only the date decides the week.
		c.clear();
		// Needs the zero-padded form. Something like yyyy-M-d misreads the fields or throws.
		c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
				Integer.parseInt(date.substring(8, 10)));
		return DateUtil.getYearWeek(c.getTime());
	}

	/**
	 * Header label of a "yyyy-MM-dd" day: thisWeek for days of the current week, otherwise
	 * monthFmt formatted with (month name, year), e.g. "%1$s %2$d".
	 */
	public static String getPeriodDayOFWeek(String date, String monthFmt, String thisWeek, String[] monthNames)
	{
		Date now = new Date();
		// Comparing strings works because all three are zero-padded yyyy-MM-dd. Both ends are
		// inclusive.
		if (date.compareTo(convertWeekFirstDayByDate(now)) >= 0 && date.compareTo(convertWeekLastDayByDate(now)) <= 0)
			return thisWeek;
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7));
		// monthNames needs 12 entries, index 0 for January. The year is formatted in the default
		// locale.
		return String.format(Locale.getDefault(), monthFmt, monthNames[month - 1], year);
	}
}
