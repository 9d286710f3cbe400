/*
 * Builds the text of a time item from one reading of the current Calendar. Each part (year, month,
 * day, weekday) is formatted on its own by the item's language code, the parts are placed in the
 * item's order, and the weekday, when present, is appended last.
 */
package com.zenrivo.watermark.ui.edit.helper;

import com.zenrivo.watermark.template.TTimeItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The text of a time item: today's date in the item's order and languages. Parts are joined by
 * separator1 ("-" when the item has none). When Seprator2 is set, the weekday follows after it.
 */
public final class EltTimeHelper {

    /**
     * MONTH_FULL is indexed by Calendar.MONTH (0 is January); both weekday arrays are indexed by
     * DAY_OF_WEEK minus one (0 is Sunday).
     */
    private static final String[] MONTH_FULL = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};
    private static final String[] WEEK_FULL = {"Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"};
    private static final String[] WEEK_CH = {"星期日", "星期一", "星期二", "星期三", "星期四",
            "星期五", "星期六"};

    private EltTimeHelper() {
    }

    public static String getTimeString(TTimeItem item) {
        // One Calendar in the default time zone, so all parts come from the same instant.
        Calendar now = Calendar.getInstance();
        String year = year(now.get(Calendar.YEAR), item.getYearLan());
        String month = month(now.get(Calendar.MONTH), item.getMonthLan());
        String day = day(now.get(Calendar.DAY_OF_MONTH), item.getDayLan());

        // order codes are pinyin initials: N year, Y month, R day
        ArrayList<String> parts = new ArrayList<String>();
        // Any unknown order code falls through to year, month, day; KORDER_Y shows the month
        // alone.
        switch (item.getOrder()) {
            case TTimeItem.TimeOrder.KORDER_YRN:
                parts.add(month);
                parts.add(day);
                parts.add(year);
                break;
            case TTimeItem.TimeOrder.KORDER_RYN:
                parts.add(day);
                parts.add(month);
                parts.add(year);
                break;
            case TTimeItem.TimeOrder.KORDER_Y:
                parts.add(month);
                break;
            case TTimeItem.TimeOrder.KORDER_NYR:
            default:
                parts.add(year);
                parts.add(month);
                parts.add(day);
                break;
        }
        // Only null falls back to "-"; an empty separator joins the parts with nothing between
        // them.
        String separator = item.getSeparator1() == null ? "-" : item.getSeparator1();
        StringBuilder text = new StringBuilder();
        // With the default order, number formats and no separator, year, month index 2 and day 5
        // give year + "-03-05".
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(parts.get(i));
        }
        if (item.getSeprator2() != null) {
            // The weekday uses the day's language; DAY_OF_WEEK 1..7 minus one gives array index
            // 0..6.
            text.append(item.getSeprator2()).append(week(now.get(Calendar.DAY_OF_WEEK) - 1, item.getDayLan()));
        }
        return text.toString();
    }

    private static String year(int year, int lan) {
        switch (lan) {
            case TTimeItem.TimeLanguage.KTIMELAN_ENG_SIMPLE:
                // Keeps the last two digits, zero-padded: a year ending in 05 gives "'05".
                return "'" + String.format(Locale.US, "%02d", year % 100);
            case TTimeItem.TimeLanguage.KTIMELAN_CH:
                return year + "年";
            default:
                return String.valueOf(year);
        }
    }

    private static String month(int month, int lan) {
        switch (lan) {
            case TTimeItem.TimeLanguage.KTIMELAN_ENG_SIMPLE:
                // The first three letters, e.g. index 8 gives "Sep".
                return MONTH_FULL[month].substring(0, 3);
            case TTimeItem.TimeLanguage.KTIMELAN_ENG_FULL:
                return MONTH_FULL[month];
            case TTimeItem.TimeLanguage.KTIMELAN_CH:
                // The month is zero-based, so it is shifted by one: index 8 gives "9月" here and
                // "09" by default.
                return (month + 1) + "月";
            default:
                return String.format(Locale.US, "%02d", month + 1);
        }
    }

    private static String day(int day, int lan) {
        switch (lan) {
            case TTimeItem.TimeLanguage.KTIMELAN_ENG_FULL:
                // Only the full English form adds an ordinal, e.g. 22 gives "22nd".
                return day + ordinalSuffix(day);
            case TTimeItem.TimeLanguage.KTIMELAN_CH:
                return day + "日";
            default:
                return String.format(Locale.US, "%02d", day);
        }
    }

    private static String ordinalSuffix(int day) {
        // 11 to 13 take "th" despite their last digit, so 12 gives "12th" while 22 gives "22nd".
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    private static String week(int weekday, int lan) {
        switch (lan) {
            case TTimeItem.TimeLanguage.KTIMELAN_CH:
                return WEEK_CH[weekday];
            case TTimeItem.TimeLanguage.KTIMELAN_ENG_FULL:
                return WEEK_FULL[weekday];
            default:
                // Every other language code, including the short English one, gets three letters,
                // e.g. "Wed".
                return WEEK_FULL[weekday].substring(0, 3);
        }
    }
}
