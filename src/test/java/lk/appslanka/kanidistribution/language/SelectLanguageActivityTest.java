/*
 * Checks the language menu on MainActivity. With multi_language on, the menu opens
 * SelectLanguageActivity; picking the last entry of language_codes stores that code in the token
 * manager and restarts MainActivity, which then runs in that locale. With the setting turned off,
 * a toast appears and nothing starts. Automatic time is switched on before sign-in so MainActivity
 * opens without its time zone warning.
 */
package lk.appslanka.kanidistribution.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.main.MainActivity;

public class SelectLanguageActivityTest extends JobTestBase {

    @Before
    public void signInWithSettings() throws Exception {
        // With automatic time on, MainActivity shows no time zone warning that could cover the
        // menu.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        signInAndSync("rep", "rep123");
    }

    @Test
    public void theLanguageMenuOpensTheChoiceAndTheNextScreenUsesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The synced settings leave multi_language on, so the menu starts the language screen.
        shadowOf(main).clickMenuItem(R.id.action_language);
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), choose.getComponent().getClassName());

        // The language screen is built from the exact intent the menu started.
        SelectLanguageActivity languages = Robolectric.buildActivity(SelectLanguageActivity.class, choose).setup().get();
        String[] codes = languages.getResources().getStringArray(R.array.language_codes);
        // The last entry is used; its position and id are both passed as that index to
        // performItemClick.
        int last = codes.length - 1;
        ListView list = languages.findViewById(R.id.lvLanguages);
        list.performItemClick(list.getChildAt(last), last, last);

        // The chosen code is stored in the token manager, which later screens read.
        assertEquals(codes[last], tokenManager().getLanguage());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A new MainActivity built from the restart intent must report the chosen code as its
        // first locale.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(codes[last], again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void withoutTheMultiLanguageSettingAToastSaysItIsNotAvailable() {
        Setting multiLanguage = Setting.getSetting("settings.multi_language");
        multiLanguage.setValue("0");
        // Saved before MainActivity is built, so the menu click sees the setting turned off.
        SugarRecord.save(multiLanguage);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_language);

        assertEquals(main.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());
        // Only the toast follows; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
