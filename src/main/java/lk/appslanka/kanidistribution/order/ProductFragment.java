/*
 * Full-screen dialog listing products through ProductAdapter, either all products or only those of
 * one category. Each onResume reloads the full list. A CategoryAddedEvent, delivered while the
 * fragment is between onStart and onStop, reloads using that event's category id. When product
 * categories are enabled, a CategoryFragment with list_type HORIZONTAL is placed in
 * item_detail_container as a child fragment.
 */
package lk.appslanka.kanidistribution.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.category.CategoryFragment;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.product.ProductAdapter;
import lk.appslanka.kanidistribution.utils.event.CategoryAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;

public class ProductFragment extends DialogFragment {

    /**
     * The same cached fragment is returned by every call to newInstance.
     */
    private static ProductFragment instance = null;
    private ProductAdapter mAdapter;
    private ArrayList<Product> products = new ArrayList<>();
    private SweetAlertDialog sweetAlertDialog;
    private RecyclerView recyclerView;

    public ProductFragment() {

    }

    public static ProductFragment newInstance() {
        if (instance == null) {
            instance = new ProductFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);


        return view;
    }

    /**
     * A positive id filters by category_id, for example 3 gives "category_id = ?" with "3". Zero
     * or a negative id lists every product.
     */
    private void load(int categoryId) {
        recyclerView.scrollToPosition(0);
        products.clear();
        mAdapter.notifyDataSetChanged();
        if (categoryId > 0) {
            products.addAll(SugarRecord.find(Product.class, "category_id = ?", String.valueOf(categoryId)));
        } else {
            products.addAll(SugarRecord.listAll(Product.class));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens in onStart and is undone in onStop, so events are handled only
        // while the fragment is started. A sticky event posted earlier is delivered as soon as
        // registration happens.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(CategoryAddedEvent event) {
        // The sticky event is removed before loading, so it is not delivered again on the next
        // onStart.
        EventBus.getDefault().removeStickyEvent(event);
        load(event.category.getCategoryId());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        mAdapter = new ProductAdapter(getActivity(), products);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // The category strip exists only when the setting is on. replace swaps out whatever the
        // container already holds, so repeated creation does not stack copies.
        if (Setting.isEnabled("settings.product_category")) {
            CategoryFragment categoryFragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("list_type", "HORIZONTAL");
            categoryFragment.setArguments(bundle);

            FragmentManager childFragMan = getChildFragmentManager();
            childFragMan.beginTransaction().replace(R.id.item_detail_container, categoryFragment).commit();
        }
    }

    @Override
    public void onResume() {
        // Every resume resets the list to all products with load(0), dropping any category filter
        // applied earlier.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onResume();
        load(0);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
