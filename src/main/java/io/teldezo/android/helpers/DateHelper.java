/*
 * Static helpers that format dates for display, read and write the service timestamp text
 * "yyyy-MM-dd HH:mm:ss.SSS" in UTC or the device zone, and compare dates by calendar day or by
 * age. Day checks such as isToday and isYesterday build Calendars through getCalendarFromDate and
 * compare them with isSameDay, so they follow the device's default time zone.
 * getStringForLastActive stacks these checks into a recency level from 1 to 8 that picks a
 * resource string. No state is shared between calls; every formatter is created locally in each
 * call.
 */
package io.teldezo.android.helpers;

import android.content.Context;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

	private static final String TAG = "DateHelper";

	/**
	 * Null gives null. Otherwise the day part is the today or yesterday resource string or a full
	 * date, followed by the "at" resource string and the time, for example "<yesterday> <at>
	 * 14:05".
	 */
	public static String getDateForMessageSection(Date dt, Context context) {
		String result = null;
		if (dt != null) {
			if (isToday(dt)) {
				result = context.getString(R.string.message_fragment_today)
						+ " ";
			} else if (isYesterday(dt)) {
				result = context.getString(R.string.message_fragment_yesterday)
						+ " ";
			} else {
				// Without an explicit locale the month name follows the device's default locale.
				SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMMM yyyy");
				sdf1.setTimeZone(TimeZone.getDefault());
				result = sdf1.format(dt) + " ";
			}

			result += context.getString(R.string.message_fragment_at) + " ";
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
			sdf2.setTimeZone(TimeZone.getDefault());
			result += sdf2.format(dt);
		}
		return result;
	}

	public static String getDateForBirthday(Date dt) {
		String result = null;
		if (dt != null) {
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy");
			sdf1.setTimeZone(TimeZone.getDefault());
			result = sdf1.format(dt);
		}
		return result;
	}

	/**
	 * The text is read as wall-clock time in the device zone; empty input or any parse error is
	 * swallowed and yields null.
	 */
	public static Date getWSLocalDate(String localDate) {
		Date date = null;
		try {
			if (!StringUtils.isEmpty(localDate)) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
						formatter.setTimeZone(TimeZone.getDefault());
				date = formatter.parse(localDate);
			}
		} catch (Exception ex) {
		}
		return date;
	}

	/**
	 * The same text read as UTC, so "... 12:00:00.000" becomes the instant of noon UTC, shown
	 * later in whatever the device zone is.
	 */
	public static Date getWSUTCDate(String utcDate) {
		Date date = null;
		try {
			if (!StringUtils.isEmpty(utcDate)) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = formatter.parse(utcDate);
			}
		} catch (Exception ex) {
		}
		return date;
	}

	/**
	 * Writes the counterpart of getWSUTCDate(String); the fixed locale keeps the output's form
	 * from depending on the device locale.
	 */
	public static String getWSUTCDate(Date dt) {
		String result = null;
		if (dt != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = sdf.format(dt);
		}
		return result;
	}
	
	/**
	 * Formats in the device zone and locale, so the same instant gives different text on devices
	 * in different zones.
	 */
	public static String getLocalDateDefault(Date dt) {
		String result = null;
		if (dt != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			result = sdf.format(dt);;
		}
		return result;
	}

	/**
	 * Facebook gives the birthday as MM/dd/yyyy.
	 * Unparsable or empty input gives null.
	 */
	public static Date getFacebookDate(String date) {
		Date birthdate = null;
		if (!StringUtils.isEmpty(date)) {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing; month 13 lands in January of the next year.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				birthdate = (Date) sdf.parse(date);
				System.out.println(date.toString());
			} catch (Exception e) {
			}
		}
		return birthdate;
	}

	/**
	 * Subtracts whole calendar years from now and keeps the time of day; age 18 gives the instant
	 * 18 years before this moment.
	 */
	public static Date getAgeDate(int age) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.YEAR, -age);
		return c.getTime();
	}

	/**
	 * One calendar day after now at the same clock time.
	 */
	public static Date getDateTomorrorow() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, 1);
		return c.getTime();
	}

	/**
	 * Null is rejected; otherwise the date's day in the device zone is compared with the current
	 * day.
	 */
	public static boolean isToday(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar today = Calendar.getInstance();
		Calendar cal = getCalendarFromDate(date);
		return isSameDay(today, cal);
	}

	/**
	 * True only when the date is strictly earlier than now minus the given minutes; with 5
	 * minutes, a date 6 minutes old gives true and one 4 minutes old gives false. Null gives
	 * false.
	 */
	public static boolean isSmallerThenDateNowMinusMinutes(Date dateToCompare,
			int minutes) {
		boolean smaller = false;
		if (dateToCompare != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.add(Calendar.MINUTE, -minutes);
			if (c.getTimeInMillis() - dateToCompare.getTime() > 0)
				smaller = true;
		}
		return smaller;
	}

	public static boolean isYesterday(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar yesterday = Calendar.getInstance();
		// Stepping the calendar back one day handles month and year boundaries, so the first of a
		// month has the last day of the previous month as yesterday.
		yesterday.add(Calendar.DATE, -1);
		Calendar cal = getCalendarFromDate(date);
		return isSameDay(yesterday, cal);
	}

	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = getCalendarFromDate(date1);
		Calendar cal2 = getCalendarFromDate(date2);
		return isSameDay(cal1, cal2);

	}

	/**
	 * Compares era, year and day of year as each calendar sees them, so two calendars in different
	 * zones can disagree for the same instant.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
				.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

	}

	/**
	 * Adds the device zone's offset at that instant, daylight saving included; in a zone at UTC+2
	 * the result lies two hours later, so a UTC value then formats as local wall-clock time. Null
	 * gives null.
	 */
	public static Date convertUTCDateInLocalDate(Date date) {
		Date newDate = null;
		if (date != null) {
			long offset = TimeZone.getDefault().getOffset(date.getTime());
			newDate = new Date(date.getTime() + offset);
		}
		return newDate;
	}

	/**
	 * Uses the zone's raw offset, so unlike convertUTCDateInLocalDate it adds no daylight saving
	 * shift.
	 */
	private static Date convertUTCDateToLocalDate(Date date) {
		if (date != null) {
			try {
				Calendar mCalendar = Calendar.getInstance();
				TimeZone mTimeZone = mCalendar.getTimeZone();
				int mGMTOffset = mTimeZone.getRawOffset();
				return new Date(date.getTime() + mGMTOffset);
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * The cutoff keeps the current time of day, so a date exactly daysBefore days old but a minute
	 * earlier already counts as before.
	 */
	public static boolean isBeforeXDaysOfCurrentDate(Date date, int daysBefore) {
		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar dateBeforeXDays = Calendar.getInstance();
		dateBeforeXDays.add(Calendar.DATE, daysBefore * -1);
		Calendar cal = getCalendarFromDate(date);
		return cal.before(dateBeforeXDays);
	}

	/**
	 * Null gives null, which is why the day checks reject null before calling this.
	 */
	public static Calendar getCalendarFromDate(Date date) {
		Calendar instance = null;
		if (date != null) {
			instance = Calendar.getInstance();
			instance.setTime(date);
		}

		return instance;

	}

	/**
	 * The date is first shifted by the zone offset, so the today and yesterday checks and the
	 * output all use the shifted value. Today gives "Today, HH:mm  a" with a 24-hour hour, two
	 * spaces and the AM/PM marker; older dates give "dd MONTH yyyy, HH:mm  a" with the month
	 * upper-cased. These two labels are literal English text, not resources. Null gives "".
	 */
	public static String getDatedForTask(Date date) {
		String formattedDate = "";
		if (date != null) {
			date = DateHelper.convertUTCDateInLocalDate(date);

			StringBuilder stringBuilder = new StringBuilder();
			SimpleDateFormat targetFormatMMM = new SimpleDateFormat("MMMM", Locale.getDefault());
			SimpleDateFormat targetFormatDD = new SimpleDateFormat("dd", Locale.getDefault());
			SimpleDateFormat targetFormatYYYY = new SimpleDateFormat("yyyy", Locale.getDefault());
			SimpleDateFormat timeHHmma = new SimpleDateFormat("HH:mm  a", Locale.getDefault());
			boolean isTodayOrYesterday = false;

			if (DateHelper.isToday(date)) {
				stringBuilder.append("Today, ");
				isTodayOrYesterday = true;
			} else if (DateHelper.isYesterday(date)) {
				stringBuilder.append("Yesterday, ");
				isTodayOrYesterday = true;
			}

			if (!isTodayOrYesterday) {

				stringBuilder.append(targetFormatDD.format(date));
				stringBuilder.append(" ");

				String month = targetFormatMMM.format(date);
				if (month != null) {
					stringBuilder.append(month.toUpperCase());
				}

				stringBuilder.append(" ");

				stringBuilder.append(targetFormatYYYY.format(date));
				stringBuilder.append(", ");
			}

			stringBuilder.append(timeHHmma.format(date));
			formattedDate = stringBuilder.toString();

		}
		return formattedDate;
	}
	
	/**
	 * Full weekday name in the default locale, upper-cased; null gives "".
	 */
	public static String getDatedEEEEUppercase(Date date) {
		String firstString = "";
		if (date != null) {
			SimpleDateFormat targetFormatEEE = new SimpleDateFormat("EEEE", Locale.getDefault());
			firstString = targetFormatEEE.format(date).toUpperCase();
		}
		return firstString;
	}
	
	public static String getDatedMMMMUppercase(Date date) {
		String firstString = "";
		if (date != null) {
			SimpleDateFormat targetFormatMMMM = new SimpleDateFormat("MMMM", Locale.getDefault());
			firstString = targetFormatMMMM.format(date).toUpperCase();
		}
		return firstString;
	}
	
	/**
	 * Two-digit day of month, zero-padded, so the 5th gives "05".
	 */
	public static String getDateddd(Date date) {
		String firstString = "";
		if (date != null) {
			SimpleDateFormat targetFormatdd = new SimpleDateFormat("dd", Locale.getDefault());
			firstString = targetFormatdd.format(date);
		}
		return firstString;
	}
	
	public static String getDatedyyyy(Date date) {
		String firstString = "";
		if (date != null) {
			SimpleDateFormat targetFormatyyyy = new SimpleDateFormat("yyyy", Locale.getDefault());
			firstString = targetFormatyyyy.format(date);
		}
		return firstString;
	}

	/**
	 * Gives "dd MONTH yyyy" with the month name upper-cased and no comma; null gives "".
	 */
	public static String getDateddMMyyyy(Date date) {
		String formattedDate = "";
		if (date != null) {
			StringBuilder stringBuilder = new StringBuilder();
			SimpleDateFormat targetFormatDD = new SimpleDateFormat("dd", Locale.getDefault());
			SimpleDateFormat targetFormatMMM = new SimpleDateFormat("MMMM", Locale.getDefault());
			SimpleDateFormat targetFormatYYYY = new SimpleDateFormat("yyyy", Locale.getDefault());

			stringBuilder.append(targetFormatDD.format(date));
			stringBuilder.append(" ");

			String month = targetFormatMMM.format(date);
			if (month != null) {
				stringBuilder.append(month.toUpperCase());
			}

			stringBuilder.append(" ");

			stringBuilder.append(targetFormatYYYY.format(date));

			formattedDate = stringBuilder.toString();

		}
		return formattedDate;
	}

	/**
	 * Compact yyyyMMdd text with no separators, so such strings sort in date order.
	 */
	public static String getDateAAAAMMJJ(Date date) {
		String formattedDate = "";
		if (date != null) {
			SimpleDateFormat targetFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			formattedDate = targetFormat.format(date);
		}
		return formattedDate;
	}
	
	public static String getDateddMMAAAA(Date date) {
		String formattedDate = "";
		if (date != null) {
			SimpleDateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			formattedDate = targetFormat.format(date);
		}
		return formattedDate;
	}
	
	public static String getDateddMMAA(Date date) {
		String formattedDate = "";
		if (date != null) {
			SimpleDateFormat targetFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
			formattedDate = targetFormat.format(date);
		}
		return formattedDate;
	}
	
	/**
	 * Three lines: weekday, month, year. A null date gives "\n\n", since each part falls back to
	 * "".
	 */
	public static String getACRDateFormat(Date date) {
		return String.format("%s\n%s\n%s", getDatedEEEEUppercase(date), getDatedMMMMUppercase(date), getDatedyyyy(date));
	}

	/**
	 * Whole days from date2 to date1, truncated toward zero: 36 hours gives 1 and -36 hours gives
	 * -1. A day shortened by a clock change can lose a count. Null input throws
	 * NullPointerException.
	 */
	public static int getDaysBetweenTwoDays(Date date1, Date date2) {
		return (int) ((date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24));
	}
	
	public static int[] getCurrentDateArray(){
		
		int[] dateArray = new int[3];
		
		 Calendar calendar = Calendar.getInstance();
		 dateArray[0] = calendar.get(Calendar.DAY_OF_MONTH);
		 // Calendar.MONTH is zero-based, so January is stored as 0, while the day of month starts
		 // at 1.
		 dateArray[1] = calendar.get(Calendar.MONTH);
		 dateArray[2] = calendar.get(Calendar.YEAR);
		 
	    return dateArray;		 
	}
	
	/**
	 * Age in full years. A birthday not yet reached this year takes one off, for example a year
	 * difference of 30 with a later birth month gives "29". Null or a future date leaves age below
	 * 0 and returns null.
	 */
	public static String getAgeFromDate(Date date){
		String ageString = null;
		int age = -1;
		if(date != null){
			
			Calendar dob = Calendar.getInstance();  
			dob.setTime(date);  
			Calendar today = Calendar.getInstance();  
			age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);  
			if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
			  age--;  
			} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
			    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
			  age--;  
			} 
		}
		if(age>=0 )ageString = Integer.toString(age);
		return ageString;
	}
	
	/**
	 * Null gives the week string. The level starts at 1 and rises to 2 within the last year, 3
	 * within the last month and 4 within the last 7 days. Inside 7 days it becomes 8 within the
	 * online window, else 7 within the last hour, 5 for yesterday, 6 for earlier today, or stays
	 * at 4. For example, a date three hours ago today, outside the online window, reaches 4 + 2 =
	 * 6, the today string.
	 */
	public static String getStringForLastActive(Context context, Date date){
		String result = "";
		int level = 1;
		if(date == null){
			result = context.getString(R.string.profile_last_active_week);
		}else{
			long milliDate = date.getTime();
			Calendar cal = Calendar.getInstance();  
			cal.add(Calendar.YEAR,-1);
			long milliCalc = cal.getTimeInMillis();
			if(milliDate >= milliCalc){
				level++;
				cal = Calendar.getInstance();  
				cal.add(Calendar.MONTH,-1);
				milliCalc = cal.getTimeInMillis();
				if(milliDate >= milliCalc){
					level++;
					cal = Calendar.getInstance();  
					cal.add(Calendar.DAY_OF_MONTH,-7);
					milliCalc = cal.getTimeInMillis();
					if(milliDate >= milliCalc){
						level++;
							// Not being earlier than now minus the online window means the date
							// lies inside that window, or in the future, which gives level 8.
							if(!isSmallerThenDateNowMinusMinutes(date, TeldeZoApplication.mTimeMaximalOnlineInMinutes)){
								level+=4;
							}else{
								if(isLastHour(date)){
									level+=3;
								}else if(isYesterday(date)){
									level++;
								}else if(isSameDay(new Date(), date)){
									level+=2;
								}
							}		
					}
				}
			}
			
			// The default branch covers any level outside 1 to 8 and shows the week string.
			switch(level){
				case 1:
					result = context.getString(R.string.profile_last_active_more_than_one_year);
					break;
				case 2:
					result = context.getString(R.string.profile_last_active_year);
					break;
				case 3:
					result = context.getString(R.string.profile_last_active_month);
					break;
				case 4:
					result = context.getString(R.string.profile_last_active_week);
					break;
				case 5:
					result = context.getString(R.string.profile_last_active_yesterday);
					break;
				case 6:
					result = context.getString(R.string.profile_last_active_today);
					break;	
				case 7:
					result = context.getString(R.string.profile_last_active_last_hour);
					break;
				case 8:
					result = context.getString(R.string.profile_last_active_now);
					break;
				default :
					result = context.getString(R.string.profile_last_active_week);
					break;
			}	
		}
		
		return result;
	}
	
	/**
	 * True when the date lies within the last 60 minutes, and also for any future date.
	 */
	private static boolean isLastHour(Date date) {
		return date.getTime() > new Date().getTime() - 60 * 60 * 1000;
	}
}
