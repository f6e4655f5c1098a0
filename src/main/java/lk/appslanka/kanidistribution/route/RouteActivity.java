/*
 * Loads the routes once in onCreate and builds a list of their names in the same order, so a row's
 * position in the ListView is also its index into routes. The route id that TokenManager keeps in
 * the "prefs" preferences links the two steps: it decides which row starts checked, and a tap
 * overwrites it before CustomerActivity opens.
 */
package lk.appslanka.kanidistribution.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerActivity;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.entity.TokenManager;

/**
 * Lists the locally stored routes, sorted by name, with today's route checked. Choosing a route
 * stores it as today's route and opens its customers.
 */
public class RouteActivity extends BaseActivity {

    private List<Route> routes = new ArrayList<>();
    private TokenManager tokenManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);
        final ListView lvRoutes = findViewById(R.id.lvRoutes);
        lvRoutes.setEmptyView(findViewById(R.id.tvEmpty));
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));

        // The null arguments mean no where clause, arguments, grouping or limit, so every stored
        // route is read, ordered by name.
        routes.addAll(SugarRecord.find(Route.class, null, null, null, "name asc", null));
        List<String> names = new ArrayList<>();
        for (Route route : routes) {
            names.add(route.getName());
        }
        lvRoutes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Choice mode is set before the loop below, because ListView ignores setItemChecked while
        // in the default CHOICE_MODE_NONE.
        lvRoutes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < routes.size(); i++) {
            // In single-choice mode a later check replaces an earlier one, so if several routes
            // matched the saved id, only the last would stay checked.
            if (routes.get(i).getRouteId().equals(tokenManager.getTodayRoute())) {
                lvRoutes.setItemChecked(i, true);
            }
        }

        lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Route route = routes.get(position);
                // Saved before CustomerActivity starts, so this screen checks the chosen route the
                // next time it is created.
                tokenManager.saveTodayRoute(route.getRouteId());
                Intent intent = new Intent(RouteActivity.this, CustomerActivity.class);
                intent.putExtra("route", route);
                startActivity(intent);
            }
        });
    }
}
