/*
 * Runs a whole firmware upgrade under Robolectric, from picking a local file on the update screen
 * to the last acknowledged write, for both the Bluetooth module and the MCU. A spy characteristic
 * records every value the upgrader writes into received, so a finished upgrade must leave exactly
 * the firmware bytes there; the progress dialog and the last toast show how it ended. The failure
 * and cancel paths and the mapping of storage documents to paths are checked too.
 */
package com.example.otasample;

import static com.example.otasample.DeviceScanActivityTest.openUpdateScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtaUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects the bytes from every setValue on the spy characteristic, in the order they were
     * written.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] firmware;

    // picks a firmware file with the given local button, checks the dialog's path and presses Upgrade
    private UpdateActivity upgrade(int buttonId) throws Exception {
        // 45 bytes valued 0 to 44, so the upgrader sends 20, 20 and 5, and a reordered or dropped
        // chunk shows in the comparison.
        firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), firmware);
        UpdateActivity activity = openUpdateScreen();
        activity.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the file picker with a file Uri, which UriUtils maps straight to its path, as
        // the dialog check below confirms.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(file.getPath(), ((EditText) dialog.findViewById(R.id.patch_path_editor)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever pressing Upgrade posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // the gatt the upgrader opened, on a board that offers the given service and writable characteristic
    private BluetoothGatt board(UUID serviceUuid, UUID dataUuid) {
        List<BluetoothGatt> gatts = shadowOf(DeviceScanActivity.device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(dataUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.write(value, 0, value.length);
                return super.setValue(value);
            }
        });
        // Makes the service visible to discoverServices on this gatt, so onServicesDiscovered can
        // find it.
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    private static void connect() {
        shadowOf(DeviceScanActivity.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void assertUpgrades(int buttonId, UUID serviceUuid, UUID dataUuid) throws Exception {
        UpdateActivity activity = upgrade(buttonId);
        board(serviceUuid, dataUuid);
        // The assertions below rely on the connection, the discovery and every write callback
        // having run by the time connect() returns.
        connect();
        assertArrayEquals(firmware, received.toByteArray());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog must end full, with both max and progress at 45.
        assertEquals(firmware.length, progress.getMax());
        assertEquals(firmware.length, progress.getProgress());
        assertEquals(activity.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothModuleReceivesTheWholeFile() throws Exception {
        assertUpgrades(R.id.update_bluetooth_local, OtaUpgrader.OTA_SERVICE_UUID, OtaUpgrader.OTA_DATA_UUID);
    }

    @Test
    public void mcuReceivesTheWholeFileOnItsOwnService() throws Exception {
        assertUpgrades(R.id.update_mcu_local, OtaUpgraderMcu.MCU_SERVICE_UUID, OtaUpgraderMcu.MCU_DATA_UUID);
    }

    @Test
    public void missingServiceBadWriteAndCancelEndTheUpgrade() throws Exception {
        // Case one: the Bluetooth-module upgrader looks for OTA_SERVICE_UUID, but the board offers
        // only the MCU service, so discovery finds no service and the upgrade fails.
        UpdateActivity activity = upgrade(R.id.update_bluetooth_local);
        board(OtaUpgraderMcu.MCU_SERVICE_UUID, OtaUpgraderMcu.MCU_DATA_UUID);
        connect();
        assertEquals(activity.getString(R.string.upgrade_failed), ShadowToast.getTextOfLatestToast());

        activity = upgrade(R.id.update_mcu_local);
        BluetoothGatt gatt = board(OtaUpgraderMcu.MCU_SERVICE_UUID, OtaUpgraderMcu.MCU_DATA_UUID);
        // Case two: the gatt is made to report failed writes, and a failing onCharacteristicWrite
        // is also delivered by hand, which ends the upgrade through finish(RESULT_FAILED).
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        connect();
        BluetoothGattCharacteristic data = gatt.getService(OtaUpgraderMcu.MCU_SERVICE_UUID).getCharacteristic(OtaUpgraderMcu.MCU_DATA_UUID);
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_FAILURE);
        assertEquals(activity.getString(R.string.upgrade_failed), ShadowToast.getTextOfLatestToast());

        activity = upgrade(R.id.update_mcu_local);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.upgrade_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalStorageDocumentMapsUnderExternalStorage() {
        // %3A and %2F decode to : and /, so the document id is primary:ota/fw.bin.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aota%2Ffw.bin");
        assertEquals(Environment.getExternalStorageDirectory() + "/ota/fw.bin",
                UriUtils.getPath(RuntimeEnvironment.getApplication(), document));
    }
}
