/*
 * Robolectric tests of the update screen reached through the scan screen: the picked device's
 * details, the storage permission request, the connection state and connect and disconnect menu
 * items, the gatt held in the static UpdateActivity.mGattCallback across reopening, and the
 * version check against a local UpdateServer. HTTP answers arrive on other threads and are posted
 * to the main looper, so the download test polls with waitFor while idling that looper.
 */
package com.example.otasample;

import static com.example.otasample.DeviceScanActivityTest.ADDRESS;
import static com.example.otasample.DeviceScanActivityTest.openUpdateScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(UpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the item the action bar shows, or null when it is hidden
    private static View menuItem(UpdateActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Checks done every 20 ms for up to 10 seconds, idling the main looper each turn so callbacks
     * posted from HTTP threads get to run; on timeout the test fails.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithPickedDeviceAndAsksForStorage() {
        UpdateActivity activity = openUpdateScreen();
        assertEquals("Board", text(activity, R.id.device_name));
        assertEquals(ADDRESS, text(activity, R.id.device_address));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您拒绝了位置权限，可能会导致搜索不到设备。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionStateAndMenuFollowTheBoard() {
        UpdateActivity activity = openUpdateScreen();
        shadowOf(DeviceScanActivity.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(activity.getString(R.string.conn_state), text(activity, R.id.device_state));
        assertNull(menuItem(activity, R.id.menu_connect));

        // A non-success status with STATE_DISCONNECTED must switch the screen to disconnected and
        // swap the menu items; clicking connect then opens a second gatt.
        shadowOf(DeviceScanActivity.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(activity.getString(R.string.disconn_state), text(activity, R.id.device_state));
        assertNull(menuItem(activity, R.id.menu_disconnect));
        menuItem(activity, R.id.menu_connect).performClick();
        assertEquals(2, shadowOf(DeviceScanActivity.device).getBluetoothGatts().size());
    }

    @Test
    public void reopeningClosesTheOldGattAndMenuDisconnectClosesAndFinishes() {
        UpdateActivity first = openUpdateScreen();
        // mGattCallback is static, so its mPickedDeviceGatt outlives the activity; building a
        // second screen must close the first gatt and hold a fresh, open one.
        BluetoothGatt old = UpdateActivity.mGattCallback.mPickedDeviceGatt;
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, first.getIntent()).setup().get();
        assertTrue(shadowOf(old).isClosed());
        assertFalse(shadowOf(UpdateActivity.mGattCallback.mPickedDeviceGatt).isClosed());

        shadowOf(DeviceScanActivity.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Once the board is connected, the disconnect item is shown; clicking it must close the
        // held gatt and finish the activity.
        menuItem(activity, R.id.menu_disconnect).performClick();
        assertTrue(shadowOf(UpdateActivity.mGattCallback.mPickedDeviceGatt).isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkVersionDownloadsNewFirmwareOnce() throws Exception {
        final UpdateActivity activity = openUpdateScreen();
        File served = tmp.newFolder("served");
        File dest = new File(tmp.getRoot(), "download");
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // to build the URL.
        HttpServer server = UpdateServer.start(served, 0);
        try {
            activity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version/find";
            // The download folder does not exist yet, so its appearance would show that a download
            // happened.
            activity.destFileDir = dest.getPath() + "/";

            // an empty folder: nothing to download, nothing remembered
            activity.findViewById(R.id.checkVersion_btn).performClick();
            // For an empty folder the server answers with empty url, name and version; the version
            // text still changes, dest is never created and fileName stays at the default "".
            waitFor(() -> !text(activity, R.id.version_tv).isEmpty());
            assertFalse(dest.exists());
            assertEquals("", SpUtils.getString(activity, "fileName"));

            File firmware = new File(served, "fw-2.bin");
            Files.write(firmware.toPath(), new byte[]{1, 2, 3, 4, 5});
            activity.findViewById(R.id.checkVersion_btn).performClick();
            // The server names the newest file and gives its lastModified as the version, which
            // the activity must store as fileVersion.
            waitFor(() -> "fw-2.bin".equals(SpUtils.getString(activity, "fileName")));
            assertTrue(text(activity, R.id.version_tv).contains("fw-2.bin"));
            File downloaded = new File(dest, "fw-2.bin");
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(downloaded.toPath()));
            assertEquals(String.valueOf(firmware.lastModified()), SpUtils.getString(activity, "fileVersion"));

            // the same name again: no second download
            assertTrue(downloaded.delete());
            ((TextView) activity.findViewById(R.id.version_tv)).setText("");
            activity.findViewById(R.id.checkVersion_btn).performClick();
            waitFor(() -> !text(activity, R.id.version_tv).isEmpty());
            // Nothing signals a skipped download, so the test waits and idles once more to let any
            // download land before checking it is absent.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(downloaded.exists());
        } finally {
            server.stop(0);
        }
    }
}
