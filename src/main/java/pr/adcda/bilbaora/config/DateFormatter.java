package pr.adcda.bilbaora.config;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public final class DateFormatter {

    public static int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * A short date and time in the default locale, for example "Jan 5, 2019 3:04 PM".
     */
    public static String format(Calendar calendar) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
    }
}
