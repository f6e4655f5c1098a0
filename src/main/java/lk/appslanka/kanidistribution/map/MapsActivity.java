/*
 * Shows a Google map for one Customer taken from the launching intent and lets the user store the
 * device's current position on that customer. onCreate starts loading the map, records whether
 * fine-location permission is held and reads the customer. When the map arrives, onMapReady turns
 * on the my-location layer and moves the camera to the last known fix. Tapping the my-location dot
 * opens a confirmation dialog; confirming writes the coordinates, saves the customer locally with
 * sent = 0, then uploads every unsent customer. A success dialog returns the customer as the
 * activity result. The permission flag and the single status dialog are shared fields that several
 * methods read and replace.
 */
package lk.appslanka.kanidistribution.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.orm.SugarRecord;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.ApiResponse;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both callbacks are registered on this instance: getMapAsync(this) in onCreate and
 * setOnMyLocationClickListener(this) in updateLocationUI.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMyLocationClickListener {

    private static final String TAG = "MapsActivity";

    /**
     * Lets onRequestPermissionsResult tell the answer to this request apart from any other.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;

    /**
     * Used for both camera moves in getDeviceLocation, the device fix and the fallback.
     */
    private static final float DEFAULT_ZOOM = 17;
    /**
     * Stays null until onMapReady; updateLocationUI returns early and onRequestPermissionsResult
     * skips map work while it is null.
     */
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * updateLocationUI and getDeviceLocation only touch location APIs while this is true. It starts
     * as the permission stands in onCreate; getLocationPermission and a granted request set it to
     * true.
     */
    private boolean mLocationPermissionGranted;
    /**
     * Camera target used only when the last-location task fails.
     */
    private final LatLng mDefaultLocation = new LatLng(9.6705488, 80.0172960);
    /**
     * Set from the fused provider's result, and cleared when updateLocationUI finds no permission.
     */
    private Location mLastKnownLocation;
    /**
     * Read from the "customer" extra, kept across recreation under the same key, updated on save
     * and handed back in the result intent.
     */
    private Customer customer;
    /**
     * The one status dialog on screen; showAnimation dismisses it before putting up the next.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later through onMapReady, so no map work can happen here.
        mapFragment.getMapAsync(this);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Checked here so that onMapReady can turn on the my-location layer at once if the
        // permission was already given.
        mLocationPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        customer = (Customer) getIntent().getSerializableExtra("customer");
    }


    /**
     * Nothing changes on cancel; only the confirm button writes and uploads.
     */
    private void saveLocationConfirmation(Location location) {

        new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.save)
                .setTitleText(getString(R.string.save_location))
                .setContentText(getString(R.string.save_location_confirm))
                .setConfirmText(getString(R.string.save_location))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        // The coordinates come from the tapped my-location dot, not from
                        // mLastKnownLocation.
                        customer.setLat(location.getLatitude());
                        customer.setLongtitute(location.getLongitude());
                        // Marking it unsent makes the "sent = 0" query in saveLocation include
                        // this customer.
                        customer.setSent(0);
                        // Saved locally before the upload, so the new coordinates stay on the
                        // device even if the request fails.
                        SugarRecord.save(customer);
                        saveLocation();
                    }
                })
                .show();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the intent extra, so onRestoreInstanceState reads it back.
        outState.putSerializable("customer", customer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate, so the restored copy, with any coordinates already set,
            // replaces the one read from the intent.
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }

    }

    /**
     * Uploads every local customer whose sent column is 0, not only this one. A progress dialog is
     * shown first, and the callback swaps it for a success or error dialog.
     */
    private void saveLocation() {

        showAnimation("Saving..", "Please wait", SweetAlertDialog.PROGRESS_TYPE);

        // The service adds the token held in the "prefs" shared preferences to the request.
        ApiService apiService = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));


        // The query runs when the call is built, so the body is the set of pending customers at
        // this moment.
        Call<ApiResponse> call = apiService.postLocation(SugarRecord.find(Customer.class, "sent = 0"));

        call.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.isSuccessful()) {
                    // Only this success dialog gets the confirm action that returns the customer
                    // and finishes.
                    showAnimation("Success", response.body().getMessage(), SweetAlertDialog.SUCCESS_TYPE);
                } else {

                    // Non-2xx status: the HTTP reason phrase is shown.
                    showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Reached when no HTTP response arrives, such as a network or conversion error.
                showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }


    /**
     * Builds a new dialog each time instead of reusing the old one. It is not cancelable, so the
     * user has to press its button. Only SUCCESS_TYPE gets a confirm action that sets RESULT_OK
     * with the customer and finishes; other types keep the library's default button.
     */
    private void showAnimation(String title, String content, int type) {

        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(MapsActivity.this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("customer", customer);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        }

        sweetAlertDialog.setCancelable(false);
        // The callback can arrive after the activity has begun finishing, when showing a dialog
        // would fail.
        if (!isFinishing()) {
            if (sweetAlertDialog != null) sweetAlertDialog.show();
        }

        // Each dialog also rechecks permission; if it is not held, this raises the system request
        // again.
        getLocationPermission();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The layer is set up before the camera move; without permission getDeviceLocation does
        // nothing, and onRequestPermissionsResult repeats both calls once the request is granted.
        updateLocationUI();

        getDeviceLocation();
    }


    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        // Covers a call from onRequestPermissionsResult before the map exists; onMapReady calls
        // this again.
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);

                mMap.setOnMyLocationClickListener(this);

            } else {
                // The system answer comes back in onRequestPermissionsResult; until then the layer
                // and its button stay off.
                getLocationPermission();
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
            }
        } catch (SecurityException e) {
            // Setting the my-location layer throws this if the permission is missing at the time
            // of the call.
            Log.e("Exception: %s", e.getMessage());
        }
    }


    /**
     * Reads the provider's cached fix. On success with a fix, the camera moves there at
     * DEFAULT_ZOOM and a marker is added. On success with null, a toast is shown. On task failure,
     * the camera goes to mDefaultLocation and the my-location button is hidden.
     */
    @SuppressLint("MissingPermission")
    private void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */

        try {
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Bound to this activity, so the listener is removed when the activity stops and
                // cannot touch a dead map.
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            mLastKnownLocation = task.getResult();
                            if (mLastKnownLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));

                                // The marker is only a visual cue; saving happens through the
                                // my-location dot click.
                                mMap.addMarker(new MarkerOptions()
                                        .title(getString(R.string.save_location))
                                        .position(new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()))
                                        .snippet(getString(R.string.get_location)));


                            } else {
                                Toast.makeText(MapsActivity.this, "Could not find your location", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.d(TAG, "Current location is null. Using defaults.");
                            Log.e(TAG, "Exception: %s", task.getException());
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            Toast.makeText(MapsActivity.this, "Could not find your location" + e.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            Toast.makeText(MapsActivity.this, "Could not find your location" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only ever sets the flag to true; a denied permission leaves it as it was and triggers a
     * request.
     */
    private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Once the requested permission is granted, the my-location layer is turned on and the device
     * location looked up, as onMapReady does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, which the length check treats as
        // not granted.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            // Before the map is ready, onMapReady does both.
            if (mMap != null) {
                updateLocationUI();
                getDeviceLocation();
            }
        }
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
        saveLocationConfirmation(location);
    }
}
