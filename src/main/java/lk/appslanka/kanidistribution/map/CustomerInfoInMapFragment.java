/*
 * Bottom sheet that shows one customer's details over the map. It reads a serialized Customer from
 * its arguments and fills name, company, code, address, mobile, bottles, credit limit, discount
 * and note. It also offers a call action, a drive action and a button that opens
 * CustomerDetailActivity. Most other controls in the layout are always hidden here. The customer
 * image is loaded from the tenant's storage URL when the image setting is on, and the balance is
 * read from Customer.getBalance and shown with two decimals. The customer is saved to and restored
 * from instance state under the same "customer" key used for the arguments.
 */
package lk.appslanka.kanidistribution.map;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.google.android.gms.maps.MapView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;

public class CustomerInfoInMapFragment extends BottomSheetDialogFragment {

    private Button btnReceivePayment, btnReceiveCheck, btnShowAppointments, btnCustomerDetails, btnAppointment, btnBottleReceive, btnBottlesGive;
    private ImageButton btnDrive, btnUploadImage, btnGetLocation, btnEdit;
    private TextView tvName, tvCompany, tvCode, tvAddress, tvMobile, tvCall, tvBalance, tvBottles, tvCreditLimit, tvDiscount, tvNote, tvDistance;
    /**
     * May be null; each use below checks for that, and the listeners read this field at click
     * time, not at setup.
     */
    private Customer customer;
    /**
     * Starts at zero and is overwritten by balance() only when a customer is present.
     */
    private BigDecimal balance = new BigDecimal(0);
    /**
     * One shared object reused by newInstance. CustomerLocationsMapActivity does not use it; it
     * builds its own fragment.
     */
    private static CustomerInfoInMapFragment instance;
    private AvatarView ivCustomer;
    private LinearLayout llBottles, llCreditLimit, llDiscount;
    private MapView mapView;

    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;

    /**
     * Returns the same fragment object on every call, only replacing its arguments with a bundle
     * holding the given customer under "customer".
     */
    public static CustomerInfoInMapFragment newInstance(Customer customer) {
        if (instance == null)
            instance = new CustomerInfoInMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", customer);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Only inflates the layout; the views are looked up and filled in onActivityCreated, after
     * getView() is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_customer_info, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Expects a "customer" entry in the arguments; the value may be null, and later code
        // allows for that.
        customer = (Customer) getArguments().getSerializable("customer");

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
        btnCustomerDetails = getView().findViewById(R.id.btnCustomerDetails);
        btnBottleReceive = getView().findViewById(R.id.btnBottleReceive);
        btnReceiveCheck = getView().findViewById(R.id.btnReceiveCheck);
        llBottles = getView().findViewById(R.id.llBottles);
        llDiscount = getView().findViewById(R.id.llDiscount);
        llCreditLimit = getView().findViewById(R.id.llCreditLimit);
        ivCustomer = getView().findViewById(R.id.ivCustomer);
        btnUploadImage = getView().findViewById(R.id.btnUploadImage);
        btnGetLocation = getView().findViewById(R.id.btnGetLocation);
        btnEdit = getView().findViewById(R.id.btnEdit);
        btnDrive = getView().findViewById(R.id.btnDrive);
        btnAppointment = getView().findViewById(R.id.btnAppointment);
        btnShowAppointments = getView().findViewById(R.id.btnShowAppointments);
        tvDistance = getView().findViewById(R.id.tvDistance);
        mapView = getView().findViewById(R.id.map);

        // Without a customer the text fields keep their layout defaults and the details button
        // keeps its initial visibility.
        if (customer != null) {
            tvName.setText(customer.getName());
            tvCompany.setText(customer.getCompanyName());
            tvCode.setText(customer.getCode());
            tvAddress.setText(customer.getAddress());
            tvMobile.setText(customer.getMobile());
            tvBottles.setText(String.valueOf(customer.getBottles()));
            // Credit limit and discount are set here even though llCreditLimit and llDiscount are
            // hidden further down.
            tvCreditLimit.setText(customer.getCreditLimit());
            tvDiscount.setText(customer.getDiscount());
            // Skipping a null note leaves whatever text the layout defines.
            if (customer.getNote() != null)
                tvNote.setText(customer.getNote());

            btnCustomerDetails.setVisibility(View.VISIBLE);
            btnCustomerDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
                    // CLEAR_TOP means that if a CustomerDetailActivity is already in the task, the
                    // activities above it are finished instead of stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("customer", customer);
                    startActivity(intent);
                }
            });
        }

        // Runs each time the sheet opens while the permission is missing. The call listener below
        // is set without waiting for the answer, and asks again if it is still missing at the tap.
        if (!checkPermission(Manifest.permission.CALL_PHONE)) {
            // Ask for the permission needed to place calls
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE}, MAKE_CALL_PERMISSION_REQUEST_CODE);
        }
        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customer == null) {
                    return;
                }
                if (!checkPermission(Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE}, MAKE_CALL_PERMISSION_REQUEST_CODE);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials at once without the dialer's confirmation, which is why
                // CALL_PHONE is checked just above.
                intent.setData(Uri.parse("tel:" + customer.getMobile()));
                startActivity(intent);
            }
        });


        btnDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customer == null) {
                    return;
                }
                // Builds a turn-by-turn navigation URI from the stored coordinates. For example,
                // lat 6.9 and longitude 79.8 give "google.navigation:q=6.9,79.8".
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+customer.getLat()+","+customer.getLongtitute());

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");

                // resolveActivity returns null when no installed app handles the URI in the Google
                // Maps package, and then the tap does nothing instead of throwing
                // ActivityNotFoundException.
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        // These controls are hidden unconditionally, whatever the customer or settings, so this
        // sheet only offers view, call, drive and details.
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

        if (Setting.isEnabled("settings.customer_image")) {
            ivCustomer.setVisibility(View.VISIBLE);
            Tenant tenant = SugarRecord.first(Tenant.class);
            if (tenant != null && customer != null) {
                // String.replace swaps every occurrence of "api" in the tenant URL. The image name
                // is then appended directly, so the URL must already end where the file name
                // begins.
                String url = tenant.getUrl().replace("api", "storage");
                // Passes the customer name as well, which the avatar view can use when no image
                // loads.
                new PicassoLoader().loadImage(ivCustomer, url + customer.getImage(), customer.getName());
            }
        } else {
            ivCustomer.setVisibility(View.GONE);
        }

        if (customer != null) {
            balance();
        }
    }

    /**
     * DecimalFormat "0.00" prints without grouping and rounds half-even. For example, 1234.5 shows
     * as "1234.50" and 2.345 shows as "2.34".
     */
    private void balance() {
        balance = Customer.getBalance(customer.getCustomerId());
        DecimalFormat df = new DecimalFormat("0.00");
        tvBalance.setText(df.format(balance));
    }

    /**
     * True only for PERMISSION_GRANTED; any other result counts as missing.
     */
    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(getActivity(), permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs after onActivityCreated, so a restored customer replaces the argument value only for
     * later reads, such as the click listeners. Views already filled are not updated.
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
        // Uses the same "customer" key as the arguments, so either source yields the same object
        // type.
        outState.putSerializable("customer", customer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
