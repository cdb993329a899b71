package com.obtania.maoyt.help;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HelperDate {
    public static final long DIS_INTERVAL = 300; // 时间间隔5分钟

    /**
     * Multiplies by 1000 because java.sql.Date takes milliseconds; the zero-padded result is the
     * form setTime(String) and getWeekDay expect.
     */
    public static String GetStringFormat( long _createtime) {
        /**把秒级时间戳格式化为 yyyy/MM/dd HH:mm*/
        Date d=new Date(_createtime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String datestr = format.format(d);
        return datestr;
    }


    public static String setTime(long _createtime) {
        return setTime(GetStringFormat(_createtime));
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the index weekDay-1; a
     * string that fails to parse yields Sunday.
     */
    public static String getWeekDay(String _date_time){
        int weekDay = 1;
        String[] weekDays = { "Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Saturday" };
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(_date_time));
            weekDay = cal.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) {
            e.printStackTrace();
            weekDay = 1;
        }
        return weekDays[weekDay-1];
    }

    public static String setTime(String _date_time){
        Calendar now = Calendar.getInstance();
        /**现在日期（月中的日）*/
        int nowday = now.get(Calendar.DAY_OF_MONTH);
        /**现在月份*/
        int nowmonth = now.get(Calendar.MONTH) + 1;
        int nowyear = now.get(Calendar.YEAR);
        String[] weekDays = { "Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Saturday" };
        int weekDay = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(_date_time));
            weekDay = cal.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) {
            e.printStackTrace();
            // Falling back to 1 keeps the weekday branch at index 0 rather than -1.
            weekDay = 1;
        }
        // Holds the whole date part as yyyyMMdd once the slashes are
        // removed. It relies on the zero-padded yyyy/MM/dd text that GetStringFormat produces.
        int _date = Integer.valueOf(_date_time.split(" ")[0].replace("/", ""));
        String _time = _date_time.split(" ")[1].trim();
        int _hour = Integer.valueOf(_time.split(":")[0]);
        String _min = _time.split(":")[1];
        // The cases compare whole calendar days between today and the message date, so
        // consecutive days match across month and year boundaries.
        Calendar today = Calendar.getInstance();
        // clear() zeroes the time fields so both calendars sit at midnight and differ only by
        // whole days.
        today.clear();
        today.set(nowyear, nowmonth - 1, nowday);
        Calendar then = Calendar.getInstance();
        then.clear();
        then.set(_date / 10000, _date / 100 % 100 - 1, _date % 100);
        // Rounding absorbs daylight-saving shifts: a 23-hour gap is 0.958 days and still rounds to
        // 1.
        int difference = (int) Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / 86400000.0);
        switch (difference) {
            case 0:
                _date_time = _time;
                break;
            case 1:
                _date_time = "Yesterday " + _time;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                _date_time = weekDays[weekDay - 1] + " " + _time;
                break;
            // Reached for gaps of seven days or more and for future dates, whose difference is
            // negative; same-year dates show as MM-dd, others as yyyy-MM-dd.
            default:
                String isyear = _date_time.split(" ")[0].split("/")[0];
                if (isyear != null && isyear.equals(String.valueOf(nowyear))) {
                    String monthday = _date_time.split(" ")[0].split("/")[1] + "-" + _date_time.split(" ")[0].split("/")[2];
                    _date_time = monthday;
                }else{
                    _date_time = _date_time.split(" ")[0].replace("/","-");
                }
                break;
        }
        return _date_time;
    }

    /**
     * The result keeps only minute precision because GetStringFormat has no seconds field; an
     * unparseable string throws to the caller.
     */
    public static String formatTime(String _date_time) throws Exception {
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(sdf2.parse(_date_time));
        long date = Long.valueOf(String.valueOf(cal.getTimeInMillis()));
        String times =GetStringFormat(date/1000);
        return  times;
    }

    /**
     * Appending "000" turns seconds into milliseconds as text, so a non-numeric value throws
     * NumberFormatException.
     */
    public static String timeStamp2Date(String seconds,String format) {
        if(seconds == null || seconds.isEmpty() || seconds.equals("null")){
            return "";
        }
        if(format == null || format.isEmpty()){
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(Long.valueOf(seconds+"000")));
    }

    /**
     * Every exception is caught, so a parse failure or a rejected format gives an empty string
     * instead of seconds.
     */
    public static String date2TimeStamp(String date_str,String format){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return String.valueOf(sdf.parse(date_str).getTime()/1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only when time is more than 300 seconds after timeBig; a gap of exactly 300, or a
     * negative gap, gives false.
     */
    public static boolean LongInterval(long time,long timeBig){
        if(time-timeBig > DIS_INTERVAL){
            return true;
        }
        return false;
    }
}
