/*
 * Checks the date text EltTimeHelper builds from a TTimeItem against SimpleDateFormat patterns for
 * the current date, one case per order, language and separator choice.
 */
package com.zenrivo.watermark.ui.edit.helper;

import com.zenrivo.watermark.template.TTimeItem;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class EltTimeHelperTest {

    /**
     * Year, month and day share one language; as the cases show, separator1 goes between the date
     * parts and separator2 comes before the weekday.
     */
    private static TTimeItem item(int order, int lan, String separator1, String separator2) {
        TTimeItem item = new TTimeItem();
        item.setOrder(order);
        item.setYearLan(lan);
        item.setMonthLan(lan);
        item.setDayLan(lan);
        item.setSeparator1(separator1);
        item.setSeprator2(separator2);
        return item;
    }

    /**
     * Locale.US gives the English month and weekday names the helper is expected to produce.
     */
    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    @Test
    public void timeTextFollowsOrderLanguageAndSeparators() {
        assertEquals(today("yyyy.MM.dd EEE"), EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_NYR, TTimeItem.TimeLanguage.KTIMELAN_NMB, ".", " ")));
        // Null separators give dashes between the parts and no weekday.
        assertEquals(today("MM-dd-yyyy"), EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_YRN, TTimeItem.TimeLanguage.KTIMELAN_NMB, null, null)));
        // The short English form uses the abbreviated month and a two-digit year after an
        // apostrophe, which the pattern writes as two quotes.
        assertEquals(today("MMM/dd/''yy"), EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_YRN, TTimeItem.TimeLanguage.KTIMELAN_ENG_SIMPLE, "/", null)));
        assertEquals(today("MMMM"), EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_Y, TTimeItem.TimeLanguage.KTIMELAN_ENG_FULL, null, null)));

        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Days 10 to 19 take th through day / 10 == 1, so 11, 12 and 13 do not get st, nd or rd;
        // otherwise the last digit decides, e.g. 22 gives nd.
        String suffix = day / 10 == 1 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
        assertEquals(day + suffix + " " + today("MMMM yyyy, EEEE"),
                EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_RYN, TTimeItem.TimeLanguage.KTIMELAN_ENG_FULL, " ", ", ")));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1; this form has no leading zeros, and the
        // empty separator adds nothing between the year, month and day characters.
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + day + "日",
                EltTimeHelper.getTimeString(item(TTimeItem.TimeOrder.KORDER_NYR, TTimeItem.TimeLanguage.KTIMELAN_CH, "", null)));
    }
}
