package lk.appslanka.kanidistribution.map;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for Google Play services' side of a map, which Robolectric lacks: the real
 * GoogleMap class over a delegate that records the markers drawn and keeps the listeners the app
 * sets (by setter name), so a test can act as the map does (load it, tap the location dot, tap an
 * info window).
 */
public class MapHost {

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<Marker> drawn = new ArrayList<>();
    public final Map<String, Object> listeners = new HashMap<>();

    /** The map that Play services hands to onMapReady. */
    public GoogleMap map() {
        CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(delegate(zze.class));
        return new GoogleMap(delegate(IGoogleMapDelegate.class));
    }

    private <T> T delegate(Class<T> type) {
        IObjectWrapper[] tag = {null};
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> answer = method.getReturnType();
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            if (method.getName().equals("addMarker")) {
                zzt marker = delegate(zzt.class);
                markers.add((MarkerOptions) args[0]);
                drawn.add(new Marker(marker));
                return marker;
            }
            if (args != null && args.length == 1 && args[0] instanceof IObjectWrapper) {
                tag[0] = (IObjectWrapper) args[0];
            } else if (args != null && args.length == 1 && args[0] instanceof IInterface) {
                listeners.put(method.getName(), args[0]);
            }
            if (answer == IObjectWrapper.class) {
                return type == zzt.class ? tag[0] : ObjectWrapper.wrap(method.getName());
            }
            if (answer.isPrimitive() && answer != void.class) {
                // false or zero, the default of that type
                return Array.get(Array.newInstance(answer, 1), 0);
            }
            return IInterface.class.isAssignableFrom(answer) ? delegate(answer) : null;
        }));
    }
}
