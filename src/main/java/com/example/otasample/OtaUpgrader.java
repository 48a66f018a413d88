/*
 * Sends a firmware file to a BLE device by writing it in 20-byte pieces to one characteristic of
 * one service. start connects; the connection callback discovers services; discovery cuts the file
 * into chunks, queues them in a RequestQueue and sends the first; each successful write reports
 * progress and sends the next until the acknowledged byte count equals the file size.
 * Callback.onFinish reports success, failure or cancellation, and mGatt is held only from start
 * until that finish.
 */
package com.example.otasample;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class OtaUpgrader {
    private final static String TAG = "OtaUpgrader";
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /**
     * Chunk size: a 45-byte file goes out as 20, 20 and 5 bytes.
     */
    private static final int PACKET_SIZE = 20;
    public static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILED = 1;
    /**
     * onFinish receives RESULT_SUCCESS, RESULT_FAILED (1) or RESULT_CANCELLED.
     */
    public static final int RESULT_CANCELLED = 10;

    public interface Callback {
        void onFinish(int resultCode);

        /**
         * progress is the running total of acknowledged bytes, and delta is the size of the write
         * just acknowledged.
         */
        void onProgress(int progress, int delta);
    }

    private final Context mContext;
    private final String mDeviceAddress;
    private final Callback mCallback;
    private final UUID mServiceUuid;
    private final UUID mDataUuid;
    private final GattUtils.RequestQueue mRequestQueue = GattUtils.createRequestQueue();
    private byte[] mPatch;
    private BluetoothGatt mGatt;
    /**
     * Bytes acknowledged so far; the upgrade ends when this equals mPatch.length.
     */
    private int mSent;

    public OtaUpgrader(Context context, String deviceAddress, String patchFilePath, Callback callback) {
        this(context, deviceAddress, patchFilePath, callback, OTA_SERVICE_UUID, OTA_DATA_UUID);
    }

    /**
     * Lets a subclass target another service and characteristic. It reads the whole file into
     * memory; an unreadable file leaves mPatch null, getPatchSize then returns 0, and the upgrade
     * fails after service discovery.
     */
    protected OtaUpgrader(Context context, String deviceAddress, String patchFilePath, Callback callback,
                          UUID serviceUuid, UUID dataUuid) {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mCallback = callback;
        mServiceUuid = serviceUuid;
        mDataUuid = dataUuid;
        File patchFile = new File(patchFilePath);
        try (DataInputStream in = new DataInputStream(new FileInputStream(patchFile))) {
            // The file length is cast to int and allocated in full, so the whole file must fit in
            // one array.
            mPatch = new byte[(int) patchFile.length()];
            in.readFully(mPatch);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + patchFilePath, e);
            mPatch = null;
        }
    }

    public int getPatchSize() {
        return mPatch == null ? 0 : mPatch.length;
    }

    /**
     * autoConnect false makes one direct connection attempt, and all later steps run in
     * mGattCallback.
     */
    public void start() {
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress)
                .connectGatt(mContext, false, mGattCallback);
    }

    public void stop() {
        finish(RESULT_CANCELLED);
    }

    /**
     * Clearing mGatt turns later calls into no-ops, so onFinish fires once even if stop or a
     * disconnect arrives after the end.
     */
    private void finish(int resultCode) {
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
        Log.i(TAG, "finished: " + resultCode);
        mCallback.onFinish(resultCode);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other status or state, including a later disconnect, ends the upgrade as failed.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                finish(RESULT_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(mServiceUuid);
            BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(mDataUuid);
            // A missing service, a missing characteristic or an empty or unread file all fail
            // before any byte is written.
            if (status != BluetoothGatt.GATT_SUCCESS || data == null || getPatchSize() == 0) {
                finish(RESULT_FAILED);
                return;
            }
            // Queues every chunk up front: 45 bytes give the ranges 0-20, 20-40 and 40-45, with
            // the last one clipped by Math.min.
            for (int i = 0; i < mPatch.length; i += PACKET_SIZE) {
                mRequestQueue.addWriteCharacteristic(gatt, data,
                        Arrays.copyOfRange(mPatch, i, Math.min(i + PACKET_SIZE, mPatch.length)));
            }
            // Only the first write is sent here; each later one is sent from
            // onCharacteristicWrite.
            mRequestQueue.next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(RESULT_FAILED);
                return;
            }
            // The characteristic still holds the value just written, so its length is the chunk
            // size; with 45 bytes, mSent goes 20, 40, 45.
            int delta = characteristic.getValue().length;
            mSent += delta;
            mCallback.onProgress(mSent, delta);
            if (mSent == mPatch.length) {
                finish(RESULT_SUCCESS);
            } else {
                mRequestQueue.next();
            }
        }
    };
}
