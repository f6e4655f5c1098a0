package lk.appslanka.kanidistribution.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a customer, or edits the one passed as the "customer" extra. With a "bottle" extra the
 * entered number of bottles is added to (true, given) or taken from (false, received) the
 * customer's bottles. The customer is stored locally with sent = 0, and then every unsent customer
 * is posted to the server.
 */
public class CreateCustomerActivity extends BaseActivity {

    private EditText etName, etCompany, etCode, etAddress, etPhone, etMobile, etNote, etCreditLimit, etDiscount, etBottles;
    private Spinner spRoute;
    private Customer customer;
    /**
     * Null unless the screen was opened to give (true) or receive (false) bottles.
     */
    private Boolean bottle;
    /**
     * Parallel to the route spinner, whose first entry is "no route".
     */
    private List<Route> routes = new ArrayList<>();
    private ApiService service;
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer);
        etName = findViewById(R.id.etName);
        etCompany = findViewById(R.id.etCompany);
        etCode = findViewById(R.id.etCode);
        etAddress = findViewById(R.id.etAddress);
        etPhone = findViewById(R.id.etPhone);
        etMobile = findViewById(R.id.etMobile);
        etNote = findViewById(R.id.etNote);
        etCreditLimit = findViewById(R.id.etCreditLimit);
        etDiscount = findViewById(R.id.etDiscount);
        etBottles = findViewById(R.id.etBottles);
        spRoute = findViewById(R.id.spRoute);
        LinearLayout llCreditLimit = findViewById(R.id.llCreditLimit);
        LinearLayout llDiscount = findViewById(R.id.llDiscount);
        LinearLayout llBottles = findViewById(R.id.llBottles);
        Button btnSave = findViewById(R.id.btnSave);

        TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        customer = (Customer) getIntent().getSerializableExtra("customer");
        if (getIntent().hasExtra("bottle")) {
            bottle = getIntent().getBooleanExtra("bottle", true);
        }

        // The same Setting flags that show these values in CustomerInfoFragment show their fields.
        llCreditLimit.setVisibility(Setting.isEnabled("settings.customer_credit_limit") ? View.VISIBLE : View.GONE);
        llDiscount.setVisibility(Setting.isEnabled("settings.customer_discount") ? View.VISIBLE : View.GONE);
        llBottles.setVisibility(bottle != null ? View.VISIBLE : View.GONE);

        List<String> routeNames = new ArrayList<>();
        routeNames.add(getString(R.string.no_route));
        routes.add(null);
        for (Route route : SugarRecord.find(Route.class, null, null, null, "name asc", null)) {
            routeNames.add(route.getName());
            routes.add(route);
        }
        ArrayAdapter<String> routeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routeNames);
        routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRoute.setAdapter(routeAdapter);

        if (customer != null) {
            etName.setText(customer.getName());
            etCompany.setText(customer.getCompanyName());
            etCode.setText(customer.getCode());
            etAddress.setText(customer.getAddress());
            etPhone.setText(customer.getPhone());
            etMobile.setText(customer.getMobile());
            etNote.setText(customer.getNote());
            etCreditLimit.setText(customer.getCreditLimit());
            etDiscount.setText(customer.getDiscount());
            for (int i = 1; i < routes.size(); i++) {
                if (routes.get(i).getRouteId().equals(customer.getRouteId())) {
                    spRoute.setSelection(i);
                }
            }
            if (bottle != null) {
                setTitle(getString(bottle ? R.string.give_bottles : R.string.receive_bottles) + " - " + customer.getName());
            } else {
                setTitle(customer.getName());
            }
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    save();
                }
            }
        });
    }

    /**
     * Name, address and mobile are required, and so is the number of bottles when bottles are
     * given or received. Only the first empty field gets an error.
     */
    private boolean isValid() {
        EditText[] required = bottle != null
                ? new EditText[]{etName, etAddress, etMobile, etBottles}
                : new EditText[]{etName, etAddress, etMobile};
        for (EditText field : required) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.required_field));
                field.requestFocus();
                return false;
            }
            field.setError(null);
        }
        return true;
    }

    /**
     * An empty optional field is stored as null.
     */
    private String text(EditText field) {
        String value = field.getText().toString().trim();
        return value.isEmpty() ? null : value;
    }

    // Save the customer locally, then post every unsent customer
    private void save() {
        // A new customer gets a random UUID as its id, so the server row and the local row match.
        if (customer == null) {
            customer = new Customer();
            customer.setCustomerId(UUID.randomUUID().toString());
        }
        customer.setName(text(etName));
        customer.setCompanyName(text(etCompany));
        customer.setCode(text(etCode));
        customer.setAddress(text(etAddress));
        customer.setPhone(text(etPhone));
        customer.setMobile(text(etMobile));
        customer.setNote(text(etNote));
        customer.setCreditLimit(text(etCreditLimit));
        customer.setDiscount(text(etDiscount));
        Route route = routes.get(spRoute.getSelectedItemPosition());
        customer.setRouteId(route == null ? null : route.getRouteId());
        if (bottle != null) {
            int bottles = Integer.parseInt(etBottles.getText().toString().trim());
            customer.setBottles(bottle ? customer.getBottles() + bottles : customer.getBottles() - bottles);
        }
        // sent = 0 queues the customer for postCustomers(), after an edit too.
        customer.setSent(0);
        SugarRecord.save(customer);
        postCustomers();
    }

    /**
     * Posts every customer still marked sent = 0, not only the one just saved. The rows are marked
     * sent when the server list is downloaded again.
     */
    private void postCustomers() {
        showAnimation(getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        List<Customer> notSentCustomers = Customer.find(Customer.class, "sent = ?", "0");
        service.postCustomers(notSentCustomers).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.save_issue_customer) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation(getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Only the success dialog finishes the screen, returning RESULT_OK and the customer to the
     * caller. After an error the customer stays stored with sent = 0 for a later upload.
     */
    private void showAnimation(String title, int type) {
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(this, type);
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Intent intent = new Intent();
                        intent.putExtra("customer", customer);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }
}
