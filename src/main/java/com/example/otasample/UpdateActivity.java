/*
 * Drives firmware updates to one Bluetooth LE device whose name and address come from the
 * launching intent. On create it opens a GATT connection through a static callback and request
 * queue, and reflects the link state in a label and in the options menu. The user picks a local
 * file, whose resolved path is stored in shared preferences and shown in a confirmation dialog;
 * confirming starts either the MCU upgrader or the Bluetooth upgrader, whose progress and finish
 * callbacks drive a progress dialog and a toast. A separate button asks a version server for the
 * latest file and downloads it into a fixed directory when its name differs from the last saved
 * one.
 */
package com.example.otasample;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
    private final static String TAG = "Update";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private TextView device_name, device_address, device_state;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean mConnected;
    /**
     * Static so that a later instance of this activity can reach and close the GATT connection an
     * earlier one opened, which onCreate does before replacing it.
     */
    public static GattCallback mGattCallback;
    /**
     * Rebuilt in onCreate; every read and write completion callback calls next() on it, so it must
     * exist before the first GATT request completes.
     */
    public static GattUtils.RequestQueue mRequestQueue = null;
    private Button btn_update, update_mcu_local,  update_bluetooth_local, checkVersion_btn;
    private TextView version_tv;
    private EditText mPatchPathEditor;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog maps each to the dialog it builds.
     */
    private static final int DIALOG_ID_OTA_UPGRAGE = 1;
    private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;
    private OtaUpgrader mOtaUpgrader;
    /**
     * Patch size of the upgrader started last; the progress dialog reads it as its maximum when
     * built, so it is set before showDialog.
     */
    private int mMaxProgress;
    private AlertDialog mOtaUpgradeDialog;
    private ProgressDialog mUpgradeProgressDialog;
    /**
     * Last picked file path, shown in the confirmation dialog; the upgraders read the copy saved
     * in shared preferences instead.
     */
    private String selectFilePath;
    private OtaUpgraderMcu otaUpgraderMcu;
    private final  int MY_PERMISSIONS_REQUEST_WRITE_FILE = 0;

    String url="http://update.example/version/find";
    /**
     * Relative target directory for downloads; isInsideDownloadDir resolves names against it.
     */
    String destFileDir = "sdcard/download/otabin/";
    /**
     * Filled from the version server reply and saved to preferences only after the download
     * finishes.
     */
    String destFileName;
    String fileVersion;

    /**
     * Each read and write completion callback advances the shared request queue whether or not the
     * operation succeeded, so one failed request does not hold up the ones queued behind it.
     * Connection and discovery callbacks update the status label and mConnected.
     */
    public class GattCallback extends BluetoothGattCallback {
        /**
         * Set by connect(); closed by the disconnect menu item or by the next instance's onCreate.
         */
        public BluetoothGatt mPickedDeviceGatt = null;

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange(): address==" + gatt.getDevice().getAddress() + ", status = " + status + ", state=" + newState);

            boolean stateConnected = (newState == BluetoothGatt.STATE_CONNECTED);
            boolean badGattStatus = (status != BluetoothGatt.GATT_SUCCESS);

            // Only a successful event reporting a connected state starts service discovery; the
            // label reads connected before discovery has finished.
            if (!badGattStatus && stateConnected) {
                gatt.discoverServices();
                updateConnectionState(R.string.conn_state);
                mConnected = true;

            } else {
                // The failed-status and not-connected checks are separate, so an event matching
                // both runs both blocks.
                if (badGattStatus) {
                    gatt.close();
                    updateConnectionState(R.string.disconn_state);
                    mConnected = false;
                    Log.i(TAG, "connection error");
                }
                if (!stateConnected) {
                    gatt.close();
                    updateConnectionState(R.string.disconn_state);
                    mConnected = false;
                    Log.i(TAG, "connection down");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Failed discovery closes the connection; the UI update is wrapped so any error in it
            // is only logged.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                try {
                    updateConnectionState(R.string.disconn_state);
                    mConnected = false;
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            } else {
                try {
                    updateConnectionState(R.string.conn_state);
                    mConnected = true;
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    processCharacteristicRead(characteristic);
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            }
            // Called outside the status check so the queue moves on after a failed read too.
            mRequestQueue.next();
        }

        private void processCharacteristicRead(BluetoothGattCharacteristic characteristic) {


        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    processDescriptorRead(descriptor);
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            }
            mRequestQueue.next();
        }

        private void processDescriptorRead(BluetoothGattDescriptor descriptor) {


        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Errors from processing are logged so they do not escape the Bluetooth callback.
            try {
                Log.i(TAG,"interupted");
                processCharacteristicNotification(characteristic);
            } catch (Throwable t) {
                Log.e(TAG, "error", t);
            }
        }

        private void processCharacteristicNotification(BluetoothGattCharacteristic characteristic) {


        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    processDescriptorWrite(descriptor);
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            }

            mRequestQueue.next();
        }

        private void processDescriptorWrite(BluetoothGattDescriptor descriptor) {


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The base implementation is called before processing; the queue advances regardless
            // of status, as in the other completion callbacks.
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    processCharacteristicWrite(characteristic);
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
            }
            mRequestQueue.next();
        }

        // specific operation callback

        private void processCharacteristicWrite(BluetoothGattCharacteristic characteristic) {


        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Records that the app has been started, under the preference key firstStart.
        SpUtils.putBoolean(UpdateActivity.this, "firstStart", false);

        version_tv = findViewById(R.id.version_tv);
       checkVersion_btn = findViewById(R.id.checkVersion_btn);
        // Shows the name of the last downloaded file saved in preferences, before any version
        // check runs.
        version_tv.setText(SpUtils.getString(UpdateActivity.this, "fileName"));
        device_name = findViewById(R.id.device_name);
        device_address = findViewById(R.id.device_address);
        device_state = findViewById(R.id.device_state);
        btn_update = findViewById(R.id.update);
        update_mcu_local = findViewById(R.id.update_mcu_local);
        update_bluetooth_local = findViewById(R.id.update_bluetooth_local);
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        getActionBar().setTitle(mDeviceName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        device_name.setText(mDeviceName);
        device_address.setText(mDeviceAddress);


        // Closes the connection left by an earlier instance before the static callback is
        // replaced, so the old handle is not left open with no reference to it.
        if (mGattCallback != null && mGattCallback.mPickedDeviceGatt != null) {
            mGattCallback.mPickedDeviceGatt.close();
        }
        mGattCallback = new UpdateActivity.GattCallback();
        // A fresh queue replaces any left from an earlier instance, dropping its pending requests.
        mRequestQueue = GattUtils.createRequestQueue();
        // Relies on DeviceScanActivity having set up its static adapter; the resolved device is
        // stored back there for connect() to use.
        DeviceScanActivity.device = DeviceScanActivity.mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        // True only means connectGatt returned a handle; the callbacks set the real state once the
        // link is up or fails.
        mConnected = connect();
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "going to update");
            }
        });
        update_mcu_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT); // 或ACTION_OPEN_DOCUMENT
                i.setType("*/*");//设置类型,我这里是任意类型，任意后缀的可以这样写。
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 1 marks the MCU flow; onActivityResult uses it to choose the dialog
                // flavour.
                startActivityForResult(i, 1);

            }
        });
        update_bluetooth_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT); // 或ACTION_OPEN_DOCUMENT
                i.setType("*/*");//设置类型,我这里是任意类型，任意后缀的可以这样写。
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 2 marks the Bluetooth flow.
                startActivityForResult(i, 2);

            }
        });

        checkVersion_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the version check and any download asynchronously; nothing is blocked while
                // it waits.
                checkFileUpdate();
            }
        });
        //1.获取用户已经给予的权限
        int permission = ContextCompat.checkSelfPermission(UpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //2.判断权限( PERMISSION_GRANTED:允许    PERMISSION_DENIED:拒绝)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            //权限被拒绝，申请权限
            ActivityCompat.requestPermissions(UpdateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_FILE);
        }
    }

    /**
     * Only a denied first result shows a toast; an empty result array, which arrives when the
     * request is interrupted, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_FILE) {
            //判断权限是否被允许
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(UpdateActivity.this, "您拒绝了位置权限，可能会导致搜索不到设备。", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Posts to the version server and expects a JSON body with a data object holding url, name and
     * version. The name is shown at once; a download starts only when url is non-empty, the name
     * differs from the one saved in preferences, and the name stays inside the download directory.
     * For example, with fw_2.bin saved, a reply naming fw_3.bin is downloaded, while a reply
     * naming fw_2.bin with a newer version is not. A missing key or non-JSON body raises
     * JSONException and shows a failure toast.
     */
    private void checkFileUpdate(){
        OkGo.<String>post(url)
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("response",response.toString()+"----"+response.message()+"----"+response.body());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String tragetUrl = dataObj.getString("url");
                            destFileName = dataObj.getString("name");
                            fileVersion = dataObj.getString("version");
                            version_tv.setText("最新版本："+destFileName);
                            Log.i("response",tragetUrl+"---"+destFileName+"-----"+SpUtils.getString(UpdateActivity.this, "fileName"));
                            // The name comparison is by file name only, so the version field alone
                            // never triggers a download.
                            if (!tragetUrl.equals("")) {
                                if (!destFileName.equals(SpUtils.getString(UpdateActivity.this, "fileName"))
                                        && isInsideDownloadDir(destFileName)) {
                                    OkGo.<File>get(tragetUrl)//
                                            .tag(this)//
                                            .execute(new FileCallback(destFileDir, destFileName) {
                                                @Override
                                                public void onSuccess(Response<File> response) {
                                                    // Name and version are saved only after the file is
                                                    // written, so a failed download leaves the old name
                                                    // and the next check tries again.
                                                    SpUtils.putString(UpdateActivity.this, "fileName", destFileName);
                                                    SpUtils.putString(UpdateActivity.this, "fileVersion", fileVersion);
                                                    Log.i("response", response.message() + "---///" + response.body());
                                                }
                                            });
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(UpdateActivity.this, "获取版本信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Canonical paths resolve dot segments and symbolic links before comparing. A name like fw.bin
     * resolves to base plus separator plus fw.bin and passes; a name like ../x.bin resolves beside
     * the directory and fails; a name of . resolves to base itself, which lacks the trailing
     * separator, and also fails. Any IOException counts as outside.
     */
    private boolean isInsideDownloadDir(String fileName) {
        try {
            String base = new File(destFileDir).getCanonicalPath();
            String target = new File(destFileDir, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void updateOtaBluetooth() {
        // A new upgrader is made only when none is running, so confirming again during an upgrade
        // just shows the progress dialog again.
        if (mOtaUpgrader == null) {
            // Reads the saved path rather than the field, so the value stored by onActivityResult
            // is what gets flashed.
            String selectFilePath = SpUtils.getString(UpdateActivity.this, "selectFilePath");
            Log.i("selectFilePath", selectFilePath + "/////");
            mOtaUpgrader = new OtaUpgrader(UpdateActivity.this, mDeviceAddress, selectFilePath,
                    new OtaUpgrader.Callback() {
                        @Override
                        public void onFinish(int resultCode) {
                            int messageResId;
                            // Any code other than success or cancel is reported as a failure.
                            switch (resultCode) {
                                case OtaUpgrader.RESULT_SUCCESS:
                                    messageResId = R.string.upgrade_success;
                                    break;
                                case OtaUpgrader.RESULT_CANCELLED:
                                    messageResId = R.string.upgrade_cancelled;
                                    break;
                                default:
                                    messageResId = R.string.upgrade_failed;
                                    break;
                            }

                            // Dialog and toast work must run on the main thread; removing the
                            // dialog drops the cached instance so the next upgrade builds one with
                            // a fresh maximum.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mUpgradeProgressDialog = null;
                                    removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
                                    Toast.makeText(UpdateActivity.this,
                                            messageResId, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Cleared right away, off the UI thread, so a later confirmation can
                            // start a new upgrade.
                            mOtaUpgrader = null;
                        }

                        @Override
                        public void onProgress(int progress, int delta) {
                            // Progress arriving before the dialog exists is dropped; the value is
                            // absolute against mMaxProgress, and delta is not used.
                            if (mUpgradeProgressDialog != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUpgradeProgressDialog.setProgress(progress);
                                    }
                                });
                            }
                        }
                    });
            // Read before showDialog below, because the progress dialog takes its maximum from
            // this field when first built.
            mMaxProgress = mOtaUpgrader.getPatchSize();
            mOtaUpgrader.start();
        }
        showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);

    }

    /**
     * Mirrors updateOtaBluetooth for the MCU upgrader, sharing the same progress dialog, progress
     * maximum and path preference.
     */
    private void updateMcu() {
        if (otaUpgraderMcu == null) {
            String selectFilePath = SpUtils.getString(UpdateActivity.this, "selectFilePath");
            Log.i("selectFilePath", selectFilePath + "////");
            otaUpgraderMcu = new OtaUpgraderMcu(UpdateActivity.this, mDeviceAddress, selectFilePath,
                    new OtaUpgraderMcu.Callback() {
                        @Override
                        public void onFinish(int resultCode) {
                            int messageResId;
                            switch (resultCode) {
                                case OtaUpgrader.RESULT_SUCCESS:
                                    messageResId = R.string.upgrade_success;
                                    break;
                                case OtaUpgrader.RESULT_CANCELLED:
                                    messageResId = R.string.upgrade_cancelled;
                                    break;
                                default:
                                    messageResId = R.string.upgrade_failed;
                                    break;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mUpgradeProgressDialog = null;
                                    removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
                                    Toast.makeText(UpdateActivity.this,
                                            messageResId, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Cleared so the next confirmation creates a new MCU upgrader.
                            otaUpgraderMcu = null;
                        }

                        @Override
                        public void onProgress(int progress, int delta) {
                            if (mUpgradeProgressDialog != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUpgradeProgressDialog.setProgress(progress);
                                    }
                                });
                            }
                        }
                    });
            // Must precede showDialog so the dialog maximum matches this patch.
            mMaxProgress = otaUpgraderMcu.getPatchSize();
            otaUpgraderMcu.start();
        }
        showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK and is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                Uri uri = data.getData();//得到uri，后面就是将uri转化成file的过程。
                Toast.makeText(this, "文件路径：" + uri.getPath().toString(), Toast.LENGTH_SHORT).show();
                Log.i("wakkk", "文件路径：" + uri.getPath().toString() + "----" + UriUtils.getPath(UpdateActivity.this, uri));
                // UriUtils turns the content URI into a file path; it is stored in preferences
                // because the upgraders read it from there.
                selectFilePath = UriUtils.getPath(UpdateActivity.this, uri);
                SpUtils.putString(UpdateActivity.this, "selectFilePath", selectFilePath);
                createOtaUpgradeDialog(2).show();

            } else if (requestCode == 1) {
                Uri uri = data.getData();//得到uri，后面就是将uri转化成file的过程。
                Toast.makeText(this, "文件路径：" + uri.getPath().toString(), Toast.LENGTH_SHORT).show();
                Log.i("wakkk", "文件路径：" + uri.getPath().toString());
                selectFilePath = UriUtils.getPath(UpdateActivity.this, uri);
                SpUtils.putString(UpdateActivity.this, "selectFilePath", selectFilePath);
                // Request code 1 builds the MCU flavour of the confirmation dialog.
                createOtaUpgradeDialog(1).show();
            }
        }
    }

    /**
     * Posts to the main thread because GATT callbacks arrive off it; invalidateOptionsMenu makes
     * onCreateOptionsMenu run again so the connect and disconnect items follow mConnected.
     */
    public void updateConnectionState(final int resourceId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               device_state.setText(resourceId);
                invalidateOptionsMenu();

            }
        });
    }

    /**
     * Returns true only when connectGatt gave back a handle, which means a connection attempt
     * started, not that the link is up. autoConnect is false, so this is a direct attempt. A
     * missing device or a null handle shows a toast and returns false.
     */
    private boolean connect() {
        boolean connected = false;
        if (DeviceScanActivity.device == null) {
            Toast.makeText(getApplicationContext(), "cannot connect to ", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "no device found");

        } else {
            mGattCallback.mPickedDeviceGatt =
                    DeviceScanActivity.device.connectGatt(this, false, mGattCallback);
            if (mGattCallback.mPickedDeviceGatt == null) {
                Toast.makeText(getApplicationContext(), "cannot connect to gatt", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "no device gatt" + mDeviceAddress + " " + mDeviceName);
            } else {
                Toast.makeText(getApplicationContext(), " connecting with " + mDeviceName + " ......", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "device gatt  connect" + mDeviceAddress + " " + mDeviceName);
                connected = true;
            }

        }
        return connected;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_services, menu);
        // Exactly one of connect and disconnect is visible, chosen by mConnected.
        if (mConnected) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.menu_connect:
                // Reconnecting replaces the stored handle with a new one from connectGatt.
                mConnected = connect();
                res = true;
                break;
            case R.id.menu_disconnect:
                // Disconnects and closes the handle, then finishes the activity.
                mGattCallback.mPickedDeviceGatt.disconnect();
                mGattCallback.mPickedDeviceGatt.close();

                finish();
                mConnected = false;
                res = true;
                break;
            case android.R.id.home:
                // Up navigation goes through onBackPressed, so it also sends the user to the home
                // screen.
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * showDialog calls this the first time for each id, and the result is cached until
     * removeDialog. The plain upgrade id always builds the MCU flavour, and an unknown id gives
     * null.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_ID_OTA_UPGRAGE:
                // Flag 1 selects the MCU flow when the dialog is confirmed.
                mOtaUpgradeDialog = createOtaUpgradeDialog(1);
                dialog = mOtaUpgradeDialog;
                break;
            case DIALOG_ID_OTA_UPGRAGE_PROGRESS:
                mUpgradeProgressDialog = createUpgradeProgressDialog();
                dialog = mUpgradeProgressDialog;
                break;

            default:
                break;
        }
        return dialog;
    }

    /**
     * Flag 2 starts the Bluetooth upgrade and flag 1 the MCU upgrade on confirm; any other flag
     * does nothing. Cancel only shows a toast.
     */
    private AlertDialog createOtaUpgradeDialog(final int flag) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.ota_upgrade_dialog_title)
                        .setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (flag == 2) {
                                            updateOtaBluetooth();
                                        } else if (flag == 1) {
                                            updateMcu();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Toast.makeText(UpdateActivity.this,
                                                R.string.upgrade_cancelled, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
        View view = getLayoutInflater().inflate(R.layout.ota_upgrade_dialog, null);
        dialogBuilder.setView(view);

        mPatchPathEditor = view.findViewById(R.id.patch_path_editor);
        Log.i("wakkk", SpUtils.getString(UpdateActivity.this, "selectFilePath"));
        // The editor shows the in-memory path for display; the upgraders read the saved
        // preference, not this text.
        mPatchPathEditor.setText(selectFilePath);

        return dialogBuilder.create();
    }

    /**
     * The maximum is read from mMaxProgress at build time. Back and outside touches cannot close
     * it; the Cancel button stops whichever upgraders currently exist.
     */
    private ProgressDialog createUpgradeProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(UpdateActivity.this);
        progressDialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(mMaxProgress);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOtaUpgrader != null) {
                            mOtaUpgrader.stop();
                        }
                        if (otaUpgraderMcu != null) {
                            otaUpgraderMcu.stop();
                        }
                    }
                }
        );
        return progressDialog;
    }
    /**
     * Starts the home screen instead of calling the base method, so the activity is not finished
     * and its GATT handle is not closed here.
     */
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
