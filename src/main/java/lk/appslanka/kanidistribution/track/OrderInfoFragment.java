/*
 * Shows one customer in a bottom sheet: the customer comes from the order argument when one is
 * given, else from the customer argument, and fills the text views, a balance read from local
 * storage, an avatar and a small map. onActivityCreated first hides every optional control and
 * then shows each one according to a Setting flag. The buttons start other screens with request
 * codes. onActivityResult takes the changed customer back and reloads payments or customers from
 * ApiService, saving what arrives with SugarRecord. Each network step reports through one shared
 * SweetAlertDialog that showAnimation replaces. changeLocation draws the map once onMapReady
 * supplies it, and the fragment forwards its lifecycle calls to the MapView.
 */
package lk.appslanka.kanidistribution.track;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.maps.android.SphericalUtil;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.appointment.AppointmentActivity;
import lk.appslanka.kanidistribution.appointment.CreateAppointmentActivity;
import lk.appslanka.kanidistribution.cheque.AddChequeActivity;
import lk.appslanka.kanidistribution.customer.CreateCustomerActivity;
import lk.appslanka.kanidistribution.map.MapsActivity;
import lk.appslanka.kanidistribution.customer.UploadImageActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.payment.AddPaymentActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own map callback: getMapAsync(this) in onActivityCreated leads to onMapReady, which
 * stores the map that changeLocation draws on.
 */
public class OrderInfoFragment extends BottomSheetDialogFragment implements OnMapReadyCallback {


    /**
     * Built in onActivityCreated with the token manager, so every call from getPayments and
     * getCustomers carries the stored auth token.
     */
    private ApiService service;
    private TokenManager tokenManager;
    /**
     * The one dialog on screen; showAnimation dismisses the old one before it builds the next, so
     * progress, success and error dialogs never stack.
     */
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Holds the latest customers call that getCustomers started, replaced on each call.
     */
    private Call<List<Customer>> call;

    /**
     * Passed to ActivityCompat.requestPermissions, so the answer goes to the hosting activity, not
     * to this fragment.
     */
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Request codes for the screens started for a result. onActivityResult acts only on
     * RECEIVE_PAYMENT, UPLOAD_IMAGE, GET_LOCATION and UPDATE_CUSTOMER, and both appointment
     * buttons share ADD_APPOINTMENT.
     */
    private static final int RECEIVE_PAYMENT = 101;
    private static final int UPDATE_CUSTOMER = 1000;
    private static final int RECEIVE_CHECK = 104;
    private static final int GET_LOCATION = 1010;
    private static final int UPLOAD_IMAGE = 100;
    private static final int MAKE_PAYMENT = 1020;
    private static final int ADD_APPOINTMENT = 103;

    private TextView tvName;
    private TextView tvCode;
    private TextView tvAddress;
    private TextView tvMobile;
    private TextView tvCall;
    private TextView tvBalance;
    private TextView tvBottles;
    private TextView tvCreditLimit;
    private TextView tvDiscount;
    private Button btnReceivePayment;
    private Button btnBottlesGive;
    private Button btnBottleReceive;
    private Button btnReceiveCheck;
    private LinearLayout llBottles;
    private LinearLayout llDiscount;
    private LinearLayout llCreditLimit;
    private AvatarView ivCustomer;
    private ImageButton btnUploadImage;
    private ImageButton btnGetLocation;
    private ImageButton btnDrive;
    private ImageButton btnEdit;
    private Customer customer;
    private POrder pOrder;
    /**
     * Zero until balance() runs at the end of onActivityCreated. The receive-payment button then
     * passes it to AddPaymentActivity as the "balance" extra.
     */
    private BigDecimal balance = new BigDecimal(0.0);
    private Button btnAppointment;
    private Button btnShowAppointments;

    private GoogleMap mMap;
    private TextView tvDistance;
    private Polyline mPolyline;
    private MapView mapView;
    /**
     * Fixed start point of the map: changeLocation puts the red "Office" marker here and measures
     * the line and distance from it.
     */
    private LatLng officeLatLong = new LatLng(9.666594,80.016783);

    /**
     * Points at the newest fragment made by newInstance. onDestroy clears it only when the
     * fragment being destroyed is still that newest one.
     */
    private static OrderInfoFragment instance;

    /**
     * Every call makes a new fragment, kept in instance until it is destroyed. It holds only the
     * customer, which onActivityCreated takes when no order is given.
     */
    public static OrderInfoFragment newInstance(Customer customer) {
        instance = new OrderInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer",customer);
        instance.setArguments(bundle);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_info,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // newInstance stores only "customer", so a fragment made that way reads null here and
        // takes the customer from the arguments instead.
        pOrder = (POrder)getArguments().getSerializable("order");
        customer = pOrder != null ? pOrder.getCustomer() : (Customer)getArguments().getSerializable("customer");
        setHasOptionsMenu(true);
        tvName = getView().findViewById(R.id.tvName);
        tvCompany = getView().findViewById(R.id.tvCompany);
        tvCode = getView().findViewById(R.id.tvCode);
        tvAddress = getView().findViewById(R.id.tvAddress);
        tvMobile = getView().findViewById(R.id.tvMobile);
        tvNote = getView().findViewById(R.id.tvNote);
        tvCall = getView().findViewById(R.id.tvCall);
        tvBalance = getView().findViewById(R.id.tvBalance);
        tvBottles = getView().findViewById(R.id.tvBottles);
        tvCreditLimit = getView().findViewById(R.id.tvCreditLimit);
        tvDiscount = getView().findViewById(R.id.tvDiscount);
        btnReceivePayment = getView().findViewById(R.id.btnReceivePayment);
        btnBottlesGive = getView().findViewById(R.id.btnBottlesGive);
        btnBottleReceive = getView().findViewById(R.id.btnBottleReceive);
        btnReceiveCheck = getView().findViewById(R.id.btnReceiveCheck);
        llBottles = getView().findViewById(R.id.llBottles);
        llDiscount= getView().findViewById(R.id.llDiscount);
        llCreditLimit= getView().findViewById(R.id.llCreditLimit);
        ivCustomer = getView().findViewById(R.id.ivCustomer);
        btnUploadImage = getView().findViewById(R.id.btnUploadImage);
        btnGetLocation = getView().findViewById(R.id.btnGetLocation);
        btnEdit = getView().findViewById(R.id.btnEdit);
        btnDrive = getView().findViewById(R.id.btnDrive);
        btnAppointment = getView().findViewById(R.id.btnAppointment);
        btnShowAppointments = getView().findViewById(R.id.btnShowAppointments);

        tvDistance = (TextView) getView().findViewById(R.id.tvDistance);
        mapView = (MapView) getView().findViewById(R.id.map);

        // Opens the "prefs" shared preferences through getActivity(), so this must run after the
        // fragment is attached, as onActivityCreated ensures.
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class,tokenManager);

        //map
        Bundle mapViewBundle = null;
        // The map state is read back only when the fragment is being recreated. On a first start
        // the MapView gets null.
        if(savedInstanceState != null){
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = (MapView) getView().findViewById(R.id.map);
        mapView.setVisibility(View.GONE);
        // MapView needs onCreate before getMapAsync and before the lifecycle calls forwarded in
        // onStart and onResume.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);

        // Everything optional starts hidden. The Setting checks further down decide what becomes
        // visible, so a control that no flag mentions stays hidden.
        llBottles.setVisibility(View.GONE);
        llDiscount.setVisibility(View.GONE);
        llCreditLimit.setVisibility(View.GONE);
        btnReceiveCheck.setVisibility(View.GONE);
        btnReceivePayment.setVisibility(View.GONE);
        btnGetLocation.setVisibility(View.GONE);
        btnUploadImage.setVisibility(View.GONE);
        btnEdit.setVisibility(View.GONE);
        btnAppointment.setVisibility(View.GONE);
        btnShowAppointments.setVisibility(View.GONE);
        btnBottleReceive.setVisibility(View.GONE);
        btnBottlesGive.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);

        btnGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapActivity();
            }
        });

        btnAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreateAppointmentActivity.class);
                intent.putExtra("customer",customer);
                startActivityForResult(intent,ADD_APPOINTMENT);
            }
        });

        btnShowAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                intent.putExtra("customer",customer);
                startActivityForResult(intent,ADD_APPOINTMENT);
            }
        });

        // Without a customer the views keep their layout text. The listeners below still read
        // customer when tapped.
        if(customer != null) {
            tvName.setText(customer.getName());
            tvCompany.setText(customer.getCompanyName());
            tvCode.setText(customer.getCode());
            tvAddress.setText(customer.getAddress());
            tvMobile.setText(customer.getMobile());
            tvBottles.setText(String.valueOf(customer.getBottles()));
            tvCreditLimit.setText(customer.getCreditLimit());
            tvDiscount.setText(customer.getDiscount());
            // The note is set only when present, so a null note leaves the layout's text in place
            // instead of clearing it.
            if (customer.getNote() != null) {
                tvNote.setText(customer.getNote());
            }

        }

        // Asks for the call permission up front, so the first tap on the number can already dial.
        if ( ! checkPermission(Manifest.permission.CALL_PHONE)){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},MAKE_CALL_PERMISSION_REQUEST_CODE);
        }

        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission the tap only asks for it and returns. The user must tap
                // again after granting to place the call.
                if ( ! checkPermission(Manifest.permission.CALL_PHONE)){
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},MAKE_CALL_PERMISSION_REQUEST_CODE);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_CALL);
                // Dials the stored mobile string as it stands, with ACTION_CALL starting the call
                // directly instead of opening the dialer.
                intent.setData(Uri.parse("tel:"+ customer.getMobile()));
                startActivity(intent);
            }
        });

        btnReceivePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),AddPaymentActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("balance",balance);
                startActivityForResult(intent,RECEIVE_PAYMENT);
            }
        });

        btnReceiveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),AddChequeActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, RECEIVE_CHECK);
            }
        });


        // Both bottle buttons open CreateCustomerActivity with a "bottle" flag, true for giving
        // and false for receiving. They start it without a result, so nothing here refreshes on
        // return.
        btnBottlesGive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("bottle", true);
                startActivity(intent);
            }
        });

        btnBottleReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("bottle", false);
                startActivity(intent);
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent,UPDATE_CUSTOMER);
            }
        });

        btnDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a google.navigation URI from latitude and longitude and limits it to the
                // Google Maps app. If no activity resolves it, for example because that app is not
                // installed, the tap does nothing.
                Uri gmapIntentUri = Uri.parse("google.navigation:q="+customer.getLat()+","+customer.getLongtitute());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        btnUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadImageActivity();
            }
        });

        llBottles.setVisibility(View.GONE);
        // Each optional control is first hidden and then shown only when its Setting flag is on.
        if (Setting.isEnabled("settings.customer_bottle")){
            llBottles.setVisibility(View.VISIBLE);
        }else{
            llBottles.setVisibility(View.GONE);
        }

        llDiscount.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.customer_discount")){
            llDiscount.setVisibility(View.VISIBLE);
        }else{
            llDiscount.setVisibility(View.GONE);
        }

        llCreditLimit.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.customer_credit_limit")){
            llCreditLimit.setVisibility(View.VISIBLE);
        }else{
            llCreditLimit.setVisibility(View.GONE);
        }

        btnReceiveCheck.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.cheque_management")){
            btnReceiveCheck.setVisibility(View.VISIBLE);
        }else{
            btnReceiveCheck.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.receive_payment")){
            btnReceivePayment.setVisibility(View.VISIBLE);
        }else{
            btnReceivePayment.setVisibility(View.GONE);
        }

        // One flag drives the pick-location button, the drive button and the map together.
        // changeLocation can still hide the map again when the customer has no usable coordinates.
        if (Setting.isEnabled("settings.location_management")){
            btnGetLocation.setVisibility(View.VISIBLE);
            btnDrive.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
        }else{
            mapView.setVisibility(View.GONE);
            btnGetLocation.setVisibility(View.GONE);
            btnDrive.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.customer_image")){
            ivCustomer.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.VISIBLE);
            // Image address: every "api" in the tenant URL becomes "storage" and the customer's
            // image path is appended, so a URL ending in /api/ would load from /storage/ plus that
            // path. With no Tenant row nothing is loaded.
            Tenant tenant = SugarRecord.first(Tenant.class);
            if (tenant != null) {
                String url = tenant.getUrl().replace("api", "storage");
                new PicassoLoader().loadImage(ivCustomer, url + customer.getImage(), customer.getName());
            }
        }else{
            ivCustomer.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.GONE);
        }

        // With single order closing, payments are taken on each order of the order list instead.
        if (Setting.isEnabled("settings.close_single_order")){
            btnReceivePayment.setVisibility(View.GONE);
        }else{
            // Repeats the receive_payment check because the close_single_order branch may have
            // hidden the button.
            btnReceivePayment.setVisibility(Setting.isEnabled("settings.receive_payment") ? View.VISIBLE : View.GONE);
        }

        if (Setting.isEnabled("settings.appointment_system")){
            btnAppointment.setVisibility(View.VISIBLE);
            btnShowAppointments.setVisibility(View.VISIBLE);
        }else{
            btnAppointment.setVisibility(View.GONE);
            btnShowAppointments.setVisibility(View.GONE);
        }

        // Runs last, after customer is set, because it looks the balance up by the customer's id.
        balance();

    }

    /**
     * Started for UPLOAD_IMAGE. The returned customer replaces the current one and the map is
     * redrawn.
     */
    private void uploadImageActivity(){
        Intent intent = new Intent(getActivity(), UploadImageActivity.class);
        intent.putExtra("customer",customer);
        startActivityForResult(intent,UPLOAD_IMAGE);
    }

    /**
     * Started for GET_LOCATION. The returned customer replaces the current one and is then fetched
     * again from the server by id.
     */
    private void showMapActivity(){
        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("customer",customer);
        startActivityForResult(intent,GET_LOCATION);
    }

    /**
     * Reads the balance from local storage by customer id and shows it with two decimals. For
     * example, 1234.5 shows as "1234.50" and 7 as "7.00".
     */
    private void balance(){
        balance = Customer.getBalance(customer.getCustomerId());
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        tvBalance.setText(decimalFormat.format(balance));
    }


    /**
     * Returns true only when the permission is currently granted. Denied, or never asked, gives
     * false.
     */
    private boolean checkPermission(String permissionStr) {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permissionStr);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED) ? true : false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current customer, which may have been replaced by a returned result, so it
        // survives recreation. onViewStateRestored reads it back.
        outState.putSerializable("customer", customer);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This runs after onActivityCreated has filled the views from the arguments. The restored
        // customer is used by later taps and requests but does not refill the text views.
        if (savedInstanceState != null){
            customer = (Customer)savedInstanceState.getSerializable("customer");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The payment screen sends back the updated customer. The payments are then reloaded only
        // when it does, and a null customer leaves everything as it was.
        if (requestCode == RECEIVE_PAYMENT && resultCode == Activity.RESULT_OK){
            Customer updatedCustomer = (Customer)data.getSerializableExtra("customer");
            if (updatedCustomer != null){
                customer = updatedCustomer;
                getPayments(customer);
            }

        }

        // Takes the customer with the new image and redraws the map from its coordinates. The
        // avatar view is not reloaded here.
        if (requestCode == UPLOAD_IMAGE && resultCode == Activity.RESULT_OK){
            customer = (Customer)data.getSerializableExtra("customer");
            changeLocation();
        }

        // Takes the customer with the new location and reloads that one customer from the server,
        // so the local copy matches.
        if (requestCode == GET_LOCATION && resultCode == Activity.RESULT_OK){
            customer = (Customer)data.getSerializableExtra("customer");
            getCustomers(customer.getCustomerId());
        }

        // The edit screen's result is not read. The current customer's id is used to fetch the
        // saved version instead.
        if (requestCode == UPDATE_CUSTOMER && resultCode == Activity.RESULT_OK){
            getCustomers(customer.getCustomerId());
        }

    }

    /**
     * Assigned in onActivityCreated along with the other views.
     */
    private TextView tvNote;
    private TextView tvCompany;
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    /**
     * Shows a progress dialog, fetches every payment of the customer and stores a non-empty list
     * locally in one transaction. A successful but empty list still reports success without saving
     * anything.
     */
    private void getPayments(Customer customer){
        showAnimation(getString(R.string.downloding),SweetAlertDialog.PROGRESS_TYPE);
        service.getAllPayment(customer.getCustomerId()).enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {
                // The sheet may have gone while the call ran.
                if (!isAdded()){
                    return;
                }
                if (response.isSuccessful()){
                    List<Payment> payments = response.body();
                    if (payments != null &&  ! payments.isEmpty()){
                        SugarRecord.saveInTx(payments);
                    }
                    showAnimation(getString(R.string.success),SweetAlertDialog.SUCCESS_TYPE);

                }else{
                    showAnimation(getString(R.string.error),SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                if (!isAdded()){
                    return;
                }
                // The error text is the error string followed directly by the exception message,
                // with no separator.
                showAnimation(getString(R.string.error)+t.getMessage(),SweetAlertDialog.ERROR_TYPE);
            }
        });

    }


    /**
     * Any dialog still showing is dismissed first. Every dialog is not cancelable, so the user
     * leaves it through its button, or a later call replaces it. Only a success dialog reloads the
     * customer from local storage on confirm, so the in-memory customer picks up what the last
     * request saved.
     */
    private void showAnimation(String text, int type) {
        if (sweetAlertDialog !=  null && sweetAlertDialog.isShowing()){
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(getActivity(),type);
        if (type == SweetAlertDialog.SUCCESS_TYPE){
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Uses the id of the current customer to read back the record that saveInTx
                    // just stored.
                    customer = Customer.getCustomerById(customer.getCustomerId());
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
        sweetAlertDialog.setTitleText(text);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_customer_info,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Sync passes null as the id, where the other callers pass the current customer's id.
        // Whatever comes back is saved, as for a single customer.
        if (item.getItemId() == R.id.action_sync){
            getCustomers(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors getPayments: progress dialog, then save the body locally and show success, or show
     * an error. Replacing call each time keeps only the latest request in the field.
     */
    void getCustomers(String customerId){
        showAnimation("downloading customers",SweetAlertDialog.PROGRESS_TYPE);
        call = service.customers(customerId);
        call.enqueue(new Callback<List<Customer>>() {
            @Override
            public void onResponse(Call<List<Customer>> call, Response<List<Customer>> response) {
                // getString needs the fragment to be attached, so a response that arrives after
                // the sheet is gone is dropped before any dialog is built.
                if (!isAdded()){
                    return;
                }
                if (response.isSuccessful()){
                    if (response.body() != null){
                        SugarRecord.saveInTx(response.body());
                    }
                    showAnimation(getString(R.string.success),SweetAlertDialog.SUCCESS_TYPE);
                }else{
                    showAnimation(getString(R.string.error),SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Customer>> call, Throwable t) {
                if (!isAdded()){
                    return;
                }
                showAnimation(getString(R.string.error)+t.getMessage(),SweetAlertDialog.ERROR_TYPE);
            }
        });
    }


    /**
     * Stores the map for changeLocation and then draws the customer at once. Until this runs mMap
     * is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(true);

        changeLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView must get each lifecycle call from its host. The null checks cover calls made
        // before onActivityCreated has found the view.
        if (mapView != null){
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null){
            mapView.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null){
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the fragment that newInstance made last clears the shared reference. An older sheet
        // being destroyed leaves the newer one in place.
        if (instance == this) instance = null;
        if (mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null){
            mapView.onLowMemory();
        }
    }


    /**
     * Draws only when the customer exists, both coordinates are above zero and location management
     * is on. Otherwise the map is hidden. For example, lat 9.7 and lng 80.0 draw, while a
     * longitude of 0 or a negative value hides the map.
     */
    private void changeLocation(){
        if (customer != null &&  customer.getLongtitute() > 0 && customer.getLat() > 0 && Setting.isEnabled("settings.location_management")) {
            mapView.setVisibility(View.VISIBLE);

            LatLng customerLatLong = new LatLng(customer.getLat(), customer.getLongtitute());
            CameraPosition.Builder builder = CameraPosition.builder();
            // Camera over the customer with a bearing of 45°, a tilt of 30° and zoom 12.
            builder.bearing(45L);
            builder.tilt(30L);
            builder.target(customerLatLong);
            builder.zoom(12L);
            CameraPosition cameraPosition = builder
                    .build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Green marker for the customer, titled with the name and showing the address as its
            // snippet.
            MarkerOptions markerOptions = new MarkerOptions()
                    .title(customer.getName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .snippet(customer.getAddress())
                    .position(customerLatLong);

            mMap.addMarker(markerOptions);
            
            MarkerOptions sourceMarker = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title("Office")
                    .snippet("Your office")
                    .position(officeLatLong);

            mMap.addMarker(sourceMarker);

            mPolyline = mMap.addPolyline(new PolylineOptions()
                    .width(10)
                    .color(getResources().getColor(R.color.colorPrimaryDark))
                    .geodesic(true));
            List<LatLng> points = Arrays.asList(officeLatLong, customerLatLong);

            mPolyline.setPoints(points);

            // The straight-line distance from office to customer, formatted by showDistance.
            tvDistance.setText(showDistance(officeLatLong, customerLatLong));
        }else{
            mapView.setVisibility(View.GONE);
        }
    }


    /**
     * Distance in metres along the earth's surface from SphericalUtil, turned into text by
     * formatNumber.
     */
    private String showDistance(LatLng from, LatLng to) {
        double distance = SphericalUtil.computeDistanceBetween(from, to);
        return formatNumber(distance);
    }

    /**
     * Below 1 m the value is shown in mm, above 1000 m in km, and otherwise in m, with two
     * decimals. For example, 2500 gives "2.50km", 0.5 gives "500.00mm", and exactly 1000 stays
     * "1000.00m".
     */
    private String formatNumber(double distance) {
        String unit = "m";
        if (distance < 1) {
            distance *= 1000;
            unit = "mm";
        } else if (distance > 1000) {
            distance /= 1000;
            unit = "km";
        }
        return String.format("%4.2f%s", distance, unit);
    }
}
