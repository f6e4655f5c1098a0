package lk.appslanka.kanidistribution.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import lk.appslanka.kanidistribution.entity.TokenManager;

/**
 * Applies the language saved through TokenManager.saveLanguage ("en" when none is saved).
 */
public class LocaleManager {

    /**
     * Returns a context whose resources resolve in the saved language.
     */
    public static Context setLocale(Context context) {
        TokenManager tokenManager = TokenManager.getInstance(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
        Locale locale = new Locale(tokenManager.getLanguage());
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
