/*
 * Shows customers as colored pins on a Google Map and opens a CustomerInfoInMapFragment sheet when
 * a pin's info window is tapped. onCreate reads a key-to-ClsMapPoint map and an optional data
 * string from the intent, then asks for the map asynchronously. Once the map has loaded, one
 * marker is added per point, the point is attached as the marker's tag, and the camera is fitted
 * to cover all points. The tap handler later reads that tag back to look up the customer by key.
 */
package lk.appslanka.kanidistribution.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;

public class CustomerLocationsMapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private GoogleMap mMap;
    /**
     * Defaults to an empty map, so with no "POINTS" extra the map loads with no markers and the
     * camera is not moved.
     */
    private HashMap<String, ClsMapPoint> points = new HashMap<>();
    /**
     * Defaults to empty; showBottomSheetDialog adds it to the arguments only when it is non-empty.
     */
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Read after getMapAsync is called; the markers are built later, in onMapLoaded, which
        // sees the final value of this field.
        if (getIntent().getSerializableExtra("POINTS") != null)
            points = (HashMap<String, ClsMapPoint>) getIntent().getExtras().get("POINTS");

        if (getIntent().getStringExtra("DATA") != null)
            data = (String) getIntent().getExtras().get("DATA");

    }

    /**
     * The tag goes into the arguments under "KEY"; it is not used as the fragment manager tag.
     */
    public void showBottomSheetDialog(BottomSheetDialogFragment dialog, String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", tag);
        if (!data.isEmpty())
            bundle.putString("DATA", data);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnInfoWindowClickListener(CustomerLocationsMapActivity.this);

        // Markers and the bounds camera wait for the map to finish loading because newLatLngBounds
        // with padding needs the map's laid-out size.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (Map.Entry<String, ClsMapPoint> m : points.entrySet()) {
                    ClsMapPoint point = m.getValue();
                    LatLng latLng = new LatLng(point.getLat(), point.getLon());
                    builder.include(latLng); // Used for zoom camera to correct place

                    mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .snippet(point.getSnippet())
                            .icon(getMarkerIcon(point.getColor()))
                            .position(latLng)
                            .title(point.getTitle()));

                    // The tag lets onInfoWindowClick get this point back, and with it the customer
                    // key.
                    marker.setTag(point);
                }

                // Uses 150 px padding on each side. With no points, builder.build() would throw
                // IllegalStateException, so the camera is left where it is. With a single point,
                // the bounds shrink to that one spot.
                if (!points.isEmpty())
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                mMap.getUiSettings().setMapToolbarEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                // setMyLocationEnabled throws SecurityException without location permission, so
                // the blue dot and button are turned on only when fine location is granted.
                if (ContextCompat.checkSelfPermission(CustomerLocationsMapActivity.this.getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
            }
        });
    }

    /**
     * Adds the app's own content inside the standard info-window frame. getInfoWindow returns
     * null, so the map draws the default frame and then asks getInfoContents for the inside.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mContents;

        CustomInfoWindowAdapter() {
            // Inflated once and reused for every marker, so render must overwrite every field each
            // time or the previous marker's text would remain.
            mContents = getLayoutInflater().inflate(R.layout.map_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            // The snippet is shown in lower case; a null snippet becomes an empty line.
            String content = marker.getSnippet() != null ? marker.getSnippet().toLowerCase() : null;

            ImageView badge = (ImageView) view.findViewById(R.id.badge);
            // Resource id 0 clears any image left in the reused view.
            badge.setImageResource(0);

            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));

            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            if (content != null) {
                snippetUi.setText(content);
            } else {
                snippetUi.setText("");
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Every marker added here carries a ClsMapPoint tag, so the cast receives the point set in
        // onMapLoaded.
        ClsMapPoint point = (ClsMapPoint) marker.getTag();
        CustomerInfoInMapFragment customerInfoInMapFragment = new CustomerInfoInMapFragment();
        // If no customer matches the key, a null goes into the bundle; the sheet then shows only
        // the fields that need no customer.
        Customer customer = Customer.getCustomerById(point.getKey());
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", customer);
        customerInfoInMapFragment.setArguments(bundle);
        customerInfoInMapFragment.show(getSupportFragmentManager(), customerInfoInMapFragment.getTag());
    }

    /**
     * Only the hue is used, so saturation and brightness are dropped. For example, "#00FF00" gives
     * hue 120, a green pin, and "#800000" gives the same hue 0 as "#FF0000". Color.parseColor
     * throws IllegalArgumentException for strings it cannot parse.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }
}
