package lk.appslanka.kanidistribution.category;

import android.os.Bundle;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;

/**
 * The categories tile of the main screen: hosts CategoryFragment as a vertical list.
 */
public class CategoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setTitle(getString(R.string.category));

        // Replace, not add, so that after recreation the container holds just this new fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, new CategoryFragment())
                .commit();
    }
}
