package lk.appslanka.kanidistribution.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date and number formats. The date formats use Locale.ENGLISH, which keeps their digits
 * ASCII whatever the device language is. Format instances are not thread-safe.
 */
public class Constants {

    /**
     * The server's date and time format, e.g. "2020-03-15 14:05:00".
     */
    public static final SimpleDateFormat dateFormatMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * The date part of dateFormatMySQL, e.g. "2020-03-15", used as a day filter.
     */
    public static final SimpleDateFormat onlyDateFormatMySQL = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Dates shown to the user, e.g. "15/03/2020".
     */
    public static final SimpleDateFormat dateFormatForDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    /**
     * Amounts shown to the user, e.g. "1,234.50".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
}
