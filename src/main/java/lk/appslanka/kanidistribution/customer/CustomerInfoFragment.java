/*
 * Shows one customer's details, stored balance and, when enabled, a map of their location, and
 * launches the screens that record payments, cheques, bottles, appointments, images, location and
 * edits. The customer comes in as a serialized argument from newInstance, is read in
 * onActivityCreated, and is replaced by what launched screens return in onActivityResult. Some
 * results start a network refresh of payments or customers that is saved locally, and a dialog
 * reports the outcome. Settings flags decide which rows and buttons appear, and the MapView gets
 * the fragment's lifecycle calls so onMapReady can draw the customer, a fixed office point and the
 * distance between them.
 */
package lk.appslanka.kanidistribution.customer;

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
import androidx.fragment.app.Fragment;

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
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.map.MapsActivity;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.payment.AddPaymentActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerInfoFragment extends Fragment implements OnMapReadyCallback {

    /**
     * The fragment newInstance made last; cleared when that fragment is destroyed.
     */
    private static CustomerInfoFragment instance = null;
    /**
     * Request codes passed to startActivityForResult; onActivityResult has branches for
     * RECEIVE_PAYMENT, UPLOAD_IMAGE, GET_LOCATION and UPDATE_CUSTOMER.
     */
    private static final int RECEIVE_PAYMENT = 101;
    private static final int UPLOAD_IMAGE = 100;
    /**
     * Shared by both appointment buttons, so their results cannot be told apart by request code.
     */
    private static final int ADD_APPOINTMENT = 103;

    private static final int GET_LOCATION = 1010;
    private static final int UPDATE_CUSTOMER = 1000;


    private TextView tvName, tvCompany, tvCode, tvAddress, tvMobile, tvCall, tvBalance, tvNote, tvBottles, tvCreditLimit, tvDiscount, tvDistance;
    private Button btnReceivePayment, btnBottlesGive, btnBottleReceive, btnReceiveCheck, btnShowAppointments;
    private LinearLayout llBottles, llDiscount, llCreditLimit;
    private static final int RECEIVE_CHECK = 104;
    private SweetAlertDialog sweetAlertDialog;
    private AvatarView ivCustomer;
    private ImageButton btnUploadImage, btnGetLocation, btnEdit, btnDrive;
    private Button btnAppointment;

    private final static int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;
    /**
     * Key under which onActivityCreated looks for the MapView's own saved state inside the
     * fragment's saved bundle.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Current customer; starts as the argument copy and is swapped for the copy returned by
     * launched screens or reloaded from the local store after a success dialog.
     */
    private Customer customer;
    private TokenManager tokenManager;
    private ApiService service;
    /**
     * Only the customers request is kept here so onDestroy can cancel it; the payment request in
     * getPayments is not stored.
     */
    private Call<List<Customer>> call;
    /**
     * Zero until balance() runs; this value is what the payment screen receives as the "balance"
     * extra.
     */
    private BigDecimal balance = new BigDecimal(0);
    private static final int MAKE_PAYMENT = 1020;

    /**
     * Fixed point set in the constructor, used as the red office marker and as the start of the
     * distance line.
     */
    private LatLng officeLatLong;

    /**
     * Null until onMapReady runs; changeLocation draws on it, so it must not be called earlier
     * with a located customer and location management on.
     */
    private GoogleMap mMap;
    private MapView mapView;
    private Polyline mPolyline;


    /**
     * Makes a new fragment on each call, with the customer as its "customer" argument.
     */
    public static CustomerInfoFragment newInstance(Customer customer) {
        instance = new CustomerInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        instance.setArguments(args);
        return instance;

    }

    /**
     * Fragments need a public no-argument constructor for recreation, so the only setup here is
     * the fixed office point; the customer comes from the arguments.
     */
    public CustomerInfoFragment() {
        officeLatLong = new LatLng(9.666594, 80.016783);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_info, container, false);
    }

    /**
     * Runs after the view exists, which is why every lookup goes through getView(). Order matters:
     * the customer is read before any listener or text uses it, and balance() runs last because it
     * needs both the customer and tvBalance.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        customer = (Customer) getArguments().getSerializable("customer");
        // Without this call onCreateOptionsMenu is not invoked and the sync action never appears.
        setHasOptionsMenu(true);

        tvName = (TextView) getView().findViewById(R.id.tvName);
        tvCompany = (TextView) getView().findViewById(R.id.tvCompany);
        tvCode = (TextView) getView().findViewById(R.id.tvCode);
        tvAddress = (TextView) getView().findViewById(R.id.tvAddress);
        tvMobile = (TextView) getView().findViewById(R.id.tvMobile);
        tvNote = (TextView) getView().findViewById(R.id.tvNote);
        tvCall = (TextView) getView().findViewById(R.id.tvCall);
        tvBalance = (TextView) getView().findViewById(R.id.tvBalance);

        tvBottles = (TextView) getView().findViewById(R.id.tvBottles);
        tvCreditLimit = (TextView) getView().findViewById(R.id.tvCreditLimit);
        tvDiscount = (TextView) getView().findViewById(R.id.tvDiscount);
        btnReceivePayment = (Button) getView().findViewById(R.id.btnReceivePayment);
        btnBottlesGive = (Button) getView().findViewById(R.id.btnBottlesGive);
        btnBottleReceive = (Button) getView().findViewById(R.id.btnBottleReceive);
        btnReceiveCheck = (Button) getView().findViewById(R.id.btnReceiveCheck);
        llBottles = (LinearLayout) getView().findViewById(R.id.llBottles);
        llDiscount = (LinearLayout) getView().findViewById(R.id.llDiscount);
        llCreditLimit = (LinearLayout) getView().findViewById(R.id.llCreditLimit);
        ivCustomer = (AvatarView) getView().findViewById(R.id.ivCustomer);
        btnUploadImage = (ImageButton) getView().findViewById(R.id.btnUploadImage);
        btnGetLocation = (ImageButton) getView().findViewById(R.id.btnGetLocation);
        btnEdit = (ImageButton) getView().findViewById(R.id.btnEdit);
        btnDrive = (ImageButton) getView().findViewById(R.id.btnDrive);
        btnAppointment = (Button) getView().findViewById(R.id.btnAppointment);
        btnShowAppointments = (Button) getView().findViewById(R.id.btnShowAppointments);

        tvDistance = (TextView) getView().findViewById(R.id.tvDistance);
        mapView = getView().findViewById(R.id.map);


        // The token manager reads the private "prefs" preferences; the service built from it
        // carries authentication on every request this fragment makes.
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        // The map starts hidden; the location_management check below may show it, and
        // changeLocation hides it again when the customer has no usable coordinates.
        mapView = getView().findViewById(R.id.map);
        mapView.setVisibility(View.GONE);
        // MapView needs onCreate before getMapAsync; the map arrives later through onMapReady,
        // which draws the customer location.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);

        btnGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapActivity();
            }
        });

        btnAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateAppointmentActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, ADD_APPOINTMENT);
            }
        });

        btnShowAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, ADD_APPOINTMENT);
            }
        });

        // With a null customer the fields keep their layout text, but balance() at the end still
        // reads customer.getCustomerId().
        if (customer != null) {
            tvName.setText(customer.getName());
            tvCompany.setText(customer.getCompanyName());
            tvCode.setText(customer.getCode());
            tvAddress.setText(customer.getAddress());
            tvMobile.setText(customer.getMobile());

            tvBottles.setText(String.valueOf(customer.getBottles()));
            tvCreditLimit.setText(customer.getCreditLimit());
            tvDiscount.setText(customer.getDiscount());

            // A null note leaves whatever text the layout gives the note field.
            if (customer.getNote() != null) {
                tvNote.setText(customer.getNote());
            }
        }

        // Asks for call permission up front so a later tap on the call field can dial straight
        // away.
        if (!checkPermission(Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    MAKE_CALL_PERMISSION_REQUEST_CODE
            );
        }

        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is still missing the tap only re-requests it and returns; the
                // user has to tap again after granting to place the call.
                if (!checkPermission(Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE}, MAKE_CALL_PERMISSION_REQUEST_CODE);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials directly rather than opening the dialer, which is why
                // CALL_PHONE is checked first.
                intent.setData(Uri.parse("tel:" + customer.getMobile()));
                startActivity(intent);
            }
        });

        btnReceivePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddPaymentActivity.class);
                intent.putExtra("customer", customer);
                // Passes the balance field as last computed by balance(), not a fresh value.
                intent.putExtra("balance", balance);
                startActivityForResult(intent, RECEIVE_PAYMENT);
            }
        });

        btnReceiveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddChequeActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, RECEIVE_CHECK);
            }
        });

        // Both bottle buttons open the same customer screen, told apart only by the "bottle"
        // extra: true when giving bottles, false when receiving; neither waits for a result.
        btnBottlesGive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("bottle", true);
                startActivity(intent);
            }
        });

        btnBottleReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("bottle", false);
                startActivity(intent);
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                // On RESULT_OK onActivityResult fetches this customer again from the server by id.
                startActivityForResult(intent, UPDATE_CUSTOMER);
            }
        });

        btnDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a navigation URI from the stored latitude and longitude and limits it to
                // the Google Maps app; if that app cannot handle it, resolveActivity returns null
                // and the tap does nothing.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + customer.getLat() + "," + customer.getLongtitute());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        btnUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImageActivity();
            }

        });

        //show or hide the bottle
        llBottles.setVisibility(View.GONE);
        // Each section below hides the view first and then shows it only if its settings flag is
        // enabled.
        if (Setting.isEnabled("settings.customer_bottle")) {
            llBottles.setVisibility(View.VISIBLE);
        } else {
            llBottles.setVisibility(View.GONE);
        }

        llDiscount.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.customer_discount")) {
            llDiscount.setVisibility(View.VISIBLE);
        } else {
            llDiscount.setVisibility(View.GONE);
        }

        llCreditLimit.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.customer_credit_limit")) {
            llCreditLimit.setVisibility(View.VISIBLE);
        } else {
            llCreditLimit.setVisibility(View.GONE);
        }

        btnReceiveCheck.setVisibility(View.GONE);
        if (Setting.isEnabled("settings.cheque_management")) {
            btnReceiveCheck.setVisibility(View.VISIBLE);
        } else {
            btnReceiveCheck.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.receive_payment")) {
            btnReceivePayment.setVisibility(View.VISIBLE);
        } else {
            btnReceivePayment.setVisibility(View.GONE);
        }

        // Location management controls the map and both location buttons together.
        if (Setting.isEnabled("settings.location_management")) {
            btnGetLocation.setVisibility(View.VISIBLE);
            btnDrive.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
        } else {
            mapView.setVisibility(View.GONE);
            btnGetLocation.setVisibility(View.GONE);
            btnDrive.setVisibility(View.GONE);
        }


        if (Setting.isEnabled("settings.customer_image")) {
            ivCustomer.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.VISIBLE);

            // The image base is the first stored tenant's URL with every "api" replaced by
            // "storage"; the customer's image name is appended. With no tenant stored, no image
            // load is started.
            Tenant tenant = SugarRecord.first(Tenant.class);
            if (tenant != null) {
                String url = tenant.getUrl();
                url = url.replace("api", "storage");
                new PicassoLoader().loadImage(ivCustomer, url + customer.getImage(), customer.getName());
            }

        } else {
            ivCustomer.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.GONE);
        }


        // Overrides the receive_payment choice above: when close_single_order is enabled the
        // payment button is hidden whatever receive_payment says.
        if (Setting.isEnabled("settings.close_single_order")) {
            btnReceivePayment.setVisibility(View.GONE);
        } else {
            btnReceivePayment.setVisibility(Setting.isEnabled("settings.receive_payment") ? View.VISIBLE : View.GONE);
        }


        if (Setting.isEnabled("settings.appointment_system")) {
            btnAppointment.setVisibility(View.VISIBLE);
            btnShowAppointments.setVisibility(View.VISIBLE);
        } else {
            btnAppointment.setVisibility(View.GONE);
            btnShowAppointments.setVisibility(View.GONE);
        }

        balance();
    }

    /**
     * UPLOAD_IMAGE results replace the customer and redraw the map through changeLocation.
     */
    private void uploadImageActivity() {
        Intent intent = new Intent(getActivity(), UploadImageActivity.class);
        intent.putExtra("customer", customer);
        startActivityForResult(intent, UPLOAD_IMAGE);
    }

    /**
     * GET_LOCATION results replace the customer and refetch it from the server.
     */
    private void showMapActivity() {
        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("customer", customer);
        startActivityForResult(intent, GET_LOCATION);
    }

    /**
     * Reads the balance for the current customer id and formats it with two decimals and no
     * grouping, so 1234.5 shows as "1234.50".
     */
    private void balance() {
        balance = Customer.getBalance(customer.getCustomerId());
        DecimalFormat formatter = new DecimalFormat("0.00");
        tvBalance.setText(formatter.format(balance));
    }

    /**
     * True only when the permission is granted.
     */
    private boolean checkPermission(String permission) {
        int checkPermission = ContextCompat.checkSelfPermission(getActivity(), permission);
        if (checkPermission == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Runs after onActivityCreated, so the saved customer replaces the argument copy for later
     * clicks and results, while the texts already set from the arguments are not refilled here.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", customer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A payment result with no customer extra changes nothing; otherwise the returned customer
        // is kept and its payments are downloaded so the balance reflects the new payment.
        if (requestCode == RECEIVE_PAYMENT && resultCode == Activity.RESULT_OK) {
            Customer updatedCustomer = (Customer) data.getSerializableExtra("customer");
            if (updatedCustomer != null) {
                this.customer = updatedCustomer;
                getPayments(customer);
            }
        }

        // The returned customer replaces the current one even when the extra is missing;
        // changeLocation then hides the map for a null customer.
        if (requestCode == UPLOAD_IMAGE && resultCode == Activity.RESULT_OK) {
            this.customer = (Customer) data.getSerializableExtra("customer");
            changeLocation();
        }


        if (requestCode == GET_LOCATION && resultCode == Activity.RESULT_OK) {
            this.customer = (Customer) data.getSerializableExtra("customer");
            getCustomers(customer.getCustomerId());
        }

        // Unlike the other branches this one ignores any returned data and refetches by the id
        // already held.
        if (requestCode == UPDATE_CUSTOMER && resultCode == Activity.RESULT_OK) {
            getCustomers(this.customer.getCustomerId());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Downloads every payment for the customer, stores them in one transaction and shows the
     * balance again. An empty or null list stores nothing but still reports success.
     */
    private void getPayments(Customer customer) {
        showAnimation(getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        // The callbacks may arrive after the fragment is detached; isAdded guards them because
        // getString and the dialog need an attached activity.
        service.getAllPayment(customer.getCustomerId()).enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    List<Payment> payments = response.body();
                    if (payments != null && !payments.isEmpty()) {
                        // Payments are saved before balance() runs, since the balance is read from
                        // the local store.
                        SugarRecord.saveInTx(payments);
                    }
                    balance();
                    // Confirming this success dialog also reloads the customer from the local
                    // store through showAnimation's confirm listener.
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error), SweetAlertDialog.ERROR_TYPE);
                }

            }

            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Keeps at most one dialog: a showing dialog is dismissed before the new one is made, so a
     * progress dialog is replaced by the success or error dialog that follows it. The new dialog
     * cannot be dismissed by back or outside taps.
     */
    private void showAnimation(String message, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(getActivity(), type);

        // Only success dialogs reload the customer on confirm, picking up records just saved by
        // getPayments or getCustomers.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // Looks the customer up again by id in the local store.
                    customer = Customer.getCustomerById(customer.getCustomerId());
                    sDialog.dismissWithAnimation();
                }
            });
        }

        sweetAlertDialog.setTitleText(message);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_customer_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The sync action passes null as the id, while result handlers pass this customer's id.
        if (item.getItemId() == R.id.action_sync) {
            getCustomers(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches customers and saves the whole body in one transaction; a null body saves nothing but
     * still reports success. The call is kept in the field call, which onDestroy cancels.
     */
    void getCustomers(String id) {
        showAnimation("downloading customers", SweetAlertDialog.PROGRESS_TYPE);
        call = service.customers(id);
        call.enqueue(new Callback<List<Customer>>() {
            @Override
            public void onResponse(Call<List<Customer>> call, Response<List<Customer>> response) {
                if (!isAdded()) {
                    return;
                }
                // A success dialog also means the customer is reloaded from the local store when
                // the user confirms it.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        SugarRecord.saveInTx(response.body());
                    }
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error), SweetAlertDialog.ERROR_TYPE);
                }

            }

            @Override
            public void onFailure(Call<List<Customer>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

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
        // MapView must receive each fragment lifecycle call to work; the null checks cover calls
        // that arrive before onActivityCreated assigns it.
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
        if (call != null)
            call.cancel();
        if (instance == this)
            instance = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }


    /**
     * Draws only when the customer exists, both coordinates are greater than zero and location
     * management is on; a zero or negative latitude or longitude counts as no location and hides
     * the map.
     */
    private void changeLocation() {
        if (customer != null && customer.getLongtitute() > 0 && customer.getLat() > 0 && Setting.isEnabled("settings.location_management")) {
            mapView.setVisibility(View.VISIBLE);

            LatLng position = new LatLng(customer.getLat(), customer.getLongtitute());

            // Fixed camera view centred on the customer: bearing 45 degrees, tilt 30 degrees, zoom
            // 12.
            CameraPosition.Builder camPos = CameraPosition.builder();
            camPos.bearing(45);
            camPos.tilt(30);
            camPos.target(position);
            camPos.zoom(12);
            CameraPosition camera = camPos.build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

            MarkerOptions option = new MarkerOptions()
                    .title(customer.getName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .snippet(customer.getAddress())
                    .position(position);

            mMap.addMarker(option);

            MarkerOptions option2 = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title("Office")
                    .snippet("Your office")
                    .position(officeLatLong);

            mMap.addMarker(option2);

            PolylineOptions po = new PolylineOptions().width(10).color(getResources().getColor(R.color.colorPrimaryDark)).geodesic(true);
            mPolyline = mMap.addPolyline(po);
            List<LatLng> points = Arrays.asList(officeLatLong, position);
            mPolyline.setPoints(points);

            tvDistance.setText(showDistance(officeLatLong, position));


        } else {
            mapView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the great-circle distance in metres between the two points, formatted by
     * formatNumber.
     */
    private String showDistance(LatLng office, LatLng customer) {
        double distance = SphericalUtil.computeDistanceBetween(office, customer);
        return formatNumber(distance);
    }

    /**
     * Takes metres and picks a unit: under 1 it multiplies by 1000 and uses "mm", over 1000 it
     * divides by 1000 and uses "km", otherwise "m". For example 2500 gives "2.50km", 0.5 gives
     * "500.00mm", and exactly 1000 stays "1000.00m".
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
