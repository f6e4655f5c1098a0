package lk.appslanka.kanidistribution.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Limits a number field to digitsBeforeZero digits before the decimal point and digitsAfterZero
 * after it; (3, 2) accepts up to "999.99". An edit whose result would break the limit is refused.
 * Text that replaces the whole content, as setText does with a stored value, is kept as given.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        pattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (dstart == 0 && dend == dest.length()) {
            return null;
        }
        // The text as it would read after this edit.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the edit; an empty string drops it.
        return pattern.matcher(result).matches() ? null : "";
    }
}
