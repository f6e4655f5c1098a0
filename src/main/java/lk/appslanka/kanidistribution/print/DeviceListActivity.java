package lk.appslanka.kanidistribution.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;

/**
 * Lists the paired Bluetooth devices to print to. Tapping one returns RESULT_OK with its address
 * under "DeviceAddress", which the print fragments read; going back returns RESULT_CANCELED. The
 * callers open it only while Bluetooth is on.
 */
public class DeviceListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        final List<String> addresses = new ArrayList<>();
        List<String> devices = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
            addresses.add(device.getAddress());
        }

        ListView lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setEmptyView(findViewById(R.id.tvNoDevices));
        lvDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices));
        lvDevices.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra("DeviceAddress", addresses.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }
}
