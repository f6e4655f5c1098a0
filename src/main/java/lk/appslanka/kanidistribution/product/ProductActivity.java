package lk.appslanka.kanidistribution.product;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.stock.bulk.ProductBulkInsertActivity;
import lk.appslanka.kanidistribution.utils.event.ProductAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The products tile of the main screen: lists the local products. A tapped product opens its bulk
 * serials when product tracking is on, and otherwise ProductUpdateFragment, whose new stock is
 * saved locally and sent to the server.
 */
public class ProductActivity extends BaseActivity implements ProductUpdateFragment.ProductAddedListener {

    /**
     * The adapter holds this same list, so it is changed in place and never reassigned.
     */
    private ArrayList<Product> products = new ArrayList<>();
    private ProductAdapter mAdapter;
    private ApiService service;
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        setTitle(getString(R.string.products));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new ProductAdapter(this, products);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        recyclerView.setAdapter(mAdapter);

        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop; a tap in the list arrives as a ProductAddedEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows serials or stock changed on another screen.
        load();
    }

    private void load() {
        products.clear();
        products.addAll(Product.load(this));
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(ProductAddedEvent event) {
        // Removed so that the same tap is not delivered again at the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
        if (Setting.isEnabled("settings.product_tracking")) {
            Intent intent = new Intent(this, ProductBulkInsertActivity.class);
            intent.putExtra("product", event.message);
            startActivity(intent);
        } else {
            ProductUpdateFragment fragment = ProductUpdateFragment.newInstance(event.message);
            if (!fragment.isAdded()) {
                fragment.show(getSupportFragmentManager(), "UPDATE_PRODUCT");
            }
        }
    }

    /**
     * Receives the product with its new stock: it is stored locally and then sent to the server.
     */
    @Override
    public void onAdded(Product product) {
        SugarRecord.save(product);
        load();
        showAnimation(getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        service.putProducts(product).enqueue(new Callback<Product>() {
            @Override
            public void onResponse(Call<Product> call, Response<Product> response) {
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error) + " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<Product> call, Throwable t) {
                showAnimation(getString(R.string.error) + " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Keeps at most one dialog on screen by dismissing the current one before showing the next.
     */
    private void showAnimation(String title, int type) {
        if (isFinishing()) {
            return;
        }
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setCancelable(type != SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.show();
    }
}
