/*
 * Formats and parses dates with SimpleDateFormat, packs a time into six date bytes, and maps
 * weekday and month numbers to Chinese names. The static helpers create a new formatter on each
 * call. Only getYmdHms uses an instance field, so it needs a DateUtils object.
 */
package com.velsabex.protocol.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * This is the parse pattern getDateFromString uses when no format is given.
	 */
	public static String PATTERN_NORMAL = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * SimpleDateFormat keeps internal state while formatting, so one DateUtils instance must not
	 * be used from several threads at once.
	 */
	private final SimpleDateFormat ymdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

	public String getYmdHms(long duration){
		return ymdHms.format(new Date(duration));
	}
	
	public static byte[] timeToByteDate(long milliseconds){
		
		Calendar calendar;
	    
	    // Calendar.getInstance uses the default time zone, so the bytes hold local time.
	    calendar = Calendar.getInstance();

	    calendar.setTime(new Date(milliseconds));  //localTime

	    byte[] byteTs = calendarToBytes(calendar); //calendar对象转byte
		return byteTs;
	}
    
    public static byte[] calendarToBytes(Calendar cal){
        // The six bytes are: year minus 2000, month made 1-based, day, hour, minute and second.
        // For example, Calendar.MONTH 6 becomes 7, and a year before 2000 gives a negative byte.
        byte dateByte[] = { 
        		(byte) (cal.get(Calendar.YEAR) - 2000),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND) };
        return dateByte;
    }

    
    /**
     * 
     * @param time
     * @param format
     * @return
     */
    public static Date getDateFromString(String time,String format){
    	// A null format falls back to PATTERN_NORMAL.
    	String dateType = "";
		if (format == null) {
			dateType = PATTERN_NORMAL;
		}else{
			dateType = format;
		}
		DateFormat dateFormat = new SimpleDateFormat(dateType);
		// If parsing fails, the current time created here is returned, not null.
		Date date = new Date();

			try {
				date = dateFormat.parse(time);
			} catch (ParseException e) {
				Logger.e(e);
			}
		
		return date;
    }
    
    /**
     * date -> string
     * 
     * @param date
     * @param aspect
     * @return
     */
    public static String getStringFromDate(Date date, String aspect) {
    	String momentTimeStr = "";
        // An invalid or null pattern throws here, outside the try; only a failure inside format
        // yields "".
        DateFormat df = new SimpleDateFormat(aspect);
        try {
            momentTimeStr = df.format(date);
        } catch (Exception e) {
            
        }
        return momentTimeStr;
    }
    
    /**
     * 
     * @param date
     * @param format
     * @return
     */
    public static String longToDateString(long date , String format) {
    	String momentTimeStr = "";
    	
    	try {
    		// The formatter is created inside the try, so a bad pattern returns "". format(Object)
    		// takes the long as a count of milliseconds.
    		SimpleDateFormat myFormat = new SimpleDateFormat(format);
    		momentTimeStr = myFormat.format(date);
    	} catch (Exception e) 
    	{
    		
    	}
    	return momentTimeStr;
    }
    
    /**
     * 转换星期
     * @param date
     * @return
     */
    public static  String week(int date){
        // The input follows Calendar.DAY_OF_WEEK values: 1 is Sunday and 7 is Saturday. Any other
        // value gives 未知.
        switch (date) {
            case 1:
                return "周日";
            case 2:
                return "周一";
            case 3:
                return "周二";
            case 4:
                return "周三";
            case 5:
                return "周四";
            case 6:
                return "周五";
            case 7:
                return "周六";
            default:
                return "未知";

        }
    }
    
    /**
	  * 转换月份
	  */
    public static  String month(int date){
      // Months are 0-based like Calendar.MONTH: 0 is January and 11 is December. Any other value
      // gives 未知.
      switch (date) {
          case 0:
              return "一月";
          case 1:
              return "二月";
          case 2:
              return "三月";
          case 3:
              return "四月";
          case 4:
              return "五月";
          case 5:
              return "六月";
          case 6:
              return "七月";
          case 7:
              return "八月";
          case 8:
              return "九月";
          case 9:
              return "十月";
          case 10:
              return "十一月";
          case 11:
              return "十二月";
          default:
              return "未知";

      }
  }


}
