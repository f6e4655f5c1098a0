package lk.appslanka.kanidistribution.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;

/**
 * The app's preference screen. Its values go to the default shared preferences, where
 * EasybizFirebaseMessagingService reads the "push" switch and the print screens read "printer"
 * (the printer's address) and "printer_80" (the paper width).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
        }
    }
}
