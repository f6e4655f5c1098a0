/*
 * Checks that the push notifications preference, the first row of the settings list, saves its
 * on/off state in the default SharedPreferences under the key "push".
 */
package lk.appslanka.kanidistribution.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;

public class SettingsActivityTest extends JobTestBase {

    @Test
    public void thePushSwitchIsStored() {
        signIn("manager", "manager123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen is a platform PreferenceFragment placed in android.R.id.content, so
        // it is looked up through the platform fragment manager, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertEquals(settings.getString(R.string.push_notifications),
                fragment.findPreference("push").getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push", false));

        // Each click on position 0 toggles the switch. The two reads use different defaults, false
        // and then true, so each assertion only passes when the key was really written.
        list.performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push", false));
        list.performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push", true));
    }
}
