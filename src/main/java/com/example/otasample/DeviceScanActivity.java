/*
 * Scans for Bluetooth LE devices while the screen is in front, lists each device once, and opens
 * UpdateActivity for the tapped one. Scan results are moved onto the UI thread, where mDevices and
 * the adapter's rows grow together, so a row's position is also its device's index in mDevices.
 * onResume starts the scan, and both onPause and a tap stop it.
 */
package com.example.otasample;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanActivity extends ListActivity {
    private final static String TAG = "DeviceScan";
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothDevice device;
    /**
     * Parallel to mDeviceListAdapter: entry i is the device shown in row i, and onListItemClick
     * depends on that.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mDeviceListAdapter;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice foundDevice, int rssi, byte[] scanRecord) {
            // Scan results arrive off the UI thread, so posting here keeps both lists changing on
            // a single thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // contains relies on BluetoothDevice.equals, which compares addresses, so a
                    // device reported again by the scan gets no second row.
                    if (!mDevices.contains(foundDevice)) {
                        Log.i(TAG, "found " + foundDevice.getAddress());
                        mDevices.add(foundDevice);
                        mDeviceListAdapter.add(foundDevice.getName() + "\n" + foundDevice.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mDeviceListAdapter);
        // Fine location is requested only when not yet granted; the scan in onResume starts
        // whatever the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice picked = mDevices.get(position);
        // Stops scanning before the update screen takes over; only the name and address travel as
        // extras, not the device object.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra(UpdateActivity.EXTRAS_DEVICE_NAME, picked.getName());
        intent.putExtra(UpdateActivity.EXTRAS_DEVICE_ADDRESS, picked.getAddress());
        startActivity(intent);
    }
}
