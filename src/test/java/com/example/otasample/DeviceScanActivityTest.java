/*
 * Robolectric tests of the scan screen, plus helpers the other test classes use to reach the
 * update screen the way a user would. foundDevice feeds a device through the scan callback the
 * activity registered, tap clicks a row and returns the Intent it started, and openUpdateScreen
 * chains the two to build UpdateActivity from that Intent.
 */
package com.example.otasample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    static BluetoothDevice foundDevice(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Uses the callback registered in onResume, which setup() has already run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        return device;
    }

    static Intent tap(DeviceScanActivity scan, int position) {
        // The position doubles as the row id; onListItemClick uses only the position.
        scan.getListView().performItemClick(null, position, position);
        return shadowOf(scan).getNextStartedActivity();
    }

    // the update screen as the app opens it: the launcher scans, the board is found and tapped
    static UpdateActivity openUpdateScreen() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        foundDevice(ADDRESS, "Board");
        return Robolectric.buildActivity(UpdateActivity.class, tap(scan, 0)).setup().get();
    }

    @Test
    public void scanAsksForLocationListsEachDeviceOnceAndTapOpensUpdateScreen() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(scan).getLastRequestedPermission().requestedPermissions);
        foundDevice("AA:AA:AA:AA:AA:01", "First");
        foundDevice(ADDRESS, "Board");
        foundDevice("AA:AA:AA:AA:AA:01", "First");
        assertEquals(2, scan.getListAdapter().getCount());

        Intent intent = tap(scan, 1);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Board", intent.getStringExtra(UpdateActivity.EXTRAS_DEVICE_NAME));
        assertEquals(ADDRESS, intent.getStringExtra(UpdateActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
