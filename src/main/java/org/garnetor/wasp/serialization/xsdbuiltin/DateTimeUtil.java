/*
 * Static helpers that zero-pad date and time fields and check their ranges. isHourValid,
 * isMinValid and isSecValid check only an upper bound, while isDateValid also considers month
 * lengths and leap years.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.math.BigDecimal;

class DateTimeUtil {

    public static String toTwoDigitStr(final int hour) {
        // Pads one zero below 10, so 7 gives "07" and 23 stays "23".
        if (hour >= 10)
            return String.valueOf(hour);
        return "0" + String.valueOf(hour);
    }

    public static String toFourDigitStr(final int hour) {
        // Pads to four digits, so 42 gives "0042" and 987 gives "0987"; values of 1000 or more are
        // returned unchanged.
        if (hour >= 1000)
            return String.valueOf(hour);
        if (hour >= 100)
            return "0" + String.valueOf(hour);
        if (hour >= 10)
            return "00" + String.valueOf(hour);
        return "000" + String.valueOf(hour);
    }

    public static String toTwoDigitStr(final BigDecimal val) {
        // intValue drops the fraction before the comparison, so 5.5 gives "05.5" and 10.25 stays
        // "10.25".
        if (val.intValue() >= 10)
            return val.toString();
        return "0" + val.toString();
    }

    public static boolean isMonthValid(final int month) {
        return month <= 12 && month >= 1;
    }

    public static boolean isDayValid(final int day) {
        return day <= 31 && day >= 1;
    }

    public static boolean isHourValid(final int hour) {
        return hour <= 23;
    }

    public static boolean isMinValid(final int min) {
        return min <= 59;
    }

    public static boolean isSecValid(final int sec) {
        // Accepts 60 as well as the values 0 to 59.
        return sec <= 60;
    }

    public static boolean isDateValid(final int year, final int month, final int day) {
        if (year == 0)
            return false;
        if (month > 12)
            return false;
        if (day > 31)
            return false;
        // Leap years are decided by year % 4 alone, so any year divisible by 4 allows February 29.
        if ((year % 4) == 0 && (month == 2) && day > 29)
            return false;
        if ((year % 4) != 0 && (month == 2) && day > 28)
            return false;

        // Months outside the 31-day list allow at most 30 days, so month 4 with day 31 is
        // rejected. February is already capped by the checks above.
        if (month != 1 &&
                month != 3 &&
                month != 5 &&
                month != 7 &&
                month != 8 &&
                month != 10 &&
                month != 12)
            if (day > 30)
                return false;

        return true;
    }

    public static boolean isTimeValid(final int hour, final int min, final int sec) {
        return isHourValid(hour) && isMinValid(min) && isSecValid(sec);
    }
}
