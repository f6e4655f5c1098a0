package lk.appslanka.kanidistribution.language;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.main.MainActivity;

/**
 * Lists the languages the app has strings for, with the saved one checked. The chosen one is saved
 * through TokenManager, where LocaleManager reads it, and the main screen opens again in it.
 */
public class SelectLanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        final TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // The codes are in the same order as the names.
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        ListView lvLanguages = findViewById(R.id.lvLanguages);
        lvLanguages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_names)));
        lvLanguages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvLanguages.setItemChecked(Arrays.asList(codes).indexOf(tokenManager.getLanguage()), true);

        lvLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tokenManager.saveLanguage(codes[position]);
                // CLEAR_TOP closes the main screen below and creates it again, so it is shown in
                // the chosen language.
                Intent intent = new Intent(SelectLanguageActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
