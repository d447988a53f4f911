/*
 * Runs a bound Android service that scans for, connects to and exchanges GATT data with one BLE
 * device at a time, for one of four device kinds chosen by BleMode. Scan hits are filtered by a
 * name prefix tied to the mode and by an RSSI threshold, then kept in a list sorted strongest
 * first. After connect, discoverServices leads to onServicesDiscovered, which picks the mode's rx
 * and tx characteristics; an MTU request follows (skipped in JIELI mode), and mitone_service_ready
 * is set only once that step completes. writeBle refuses to send until then. Incoming
 * notifications are parsed per mode and then signalled through the listener or the signalWrite
 * monitor.
 */
package com.belnolia.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.belnolia.esp_ii.espLoginActivity_ii;
import com.belnolia.mitone.BelnoliaGameLib;
import com.belnolia.mitone.WifiUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BleService extends Service {

    private final static String TAG = "bleTag";
    /**
     * Filled by initialize; connect, disconnect, close and scanning all test mBluetoothAdapter, so
     * initialize has to succeed first.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static so the static writeBle and isDeviceBusy can reach it without an instance; replaced on
     * each connect and set to null by close.
     */
    private static BluetoothGatt mBluetoothGatt = null;

    /**
     * Requested after discovery; onMtuChanged marks the link ready only when the granted value
     * equals this exactly, e.g. a grant of 185 makes it ready while a grant of 100 leaves it not
     * ready.
     */
    private int mitone_mtu = 185;
    /**
     * Scan results must be strictly stronger than this: with -70, an advertisement at -65 is kept
     * and one at -70 is ignored.
     */
    private int saved_rssi = -70;
    /**
     * Set by startRecord and read by the 0x06 and 0x08 reply handlers to compute elapsed
     * milliseconds.
     */
    private long recordStartTime = 0;

    //<-----------------------------ESP UUID------------------------------------------------------>
    private String mitone_esp_service_uuid = "0be217e9-d3a5-428f-a009-31fa6831b9c5";
    /**
     * The ESP service and characteristic UUIDs are used in both BLE_ESP_MODE and BLE_ESP_II_MODE.
     */
    private String mitone_esp_gattcharacteristic_rx_uuid = "670b5b89-e5f0-464c-8d0f-2fd91d15f676";
    private String mitone_esp_gattcharacteristic_tx_uuid = "3216f2a6-8522-4855-bf75-0ef063789ea0";

    //<-----------------------------DLG UUID------------------------------------------------------>
    private String mitone_dlg_service_uuid = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    /**
     * Used only when BleMode is BLE_DLG_MODE.
     */
    private String mitone_dlg_gattcharacteristic_rx_uuid = "0783b03e-8535-b5a0-7140-a304d2495cb8";
    private String mitone_dlg_gattcharacteristic_tx_uuid = "0783b03e-8535-b5a0-7140-a304d2495cba";

    //<-----------------------------JIELI UUID------------------------------------------------------>
    private String mitone_jieli_service_uuid = "0000ae00-0000-1000-8000-00805f9b34fb";
    /**
     * Used only when BleMode is BLE_JIELI_MODE; these follow the standard Bluetooth base UUID
     * form, and onServicesDiscovered compares them against the lowercase text from
     * UUID.toString().
     */
    private String mitone_jieli_gattcharacteristic_rx_uuid = "0000ae02-0000-1000-8000-00805f9b34fb";
    private String mitone_jieli_gattcharacteristic_tx_uuid = "0000ae01-0000-1000-8000-00805f9b34fb";

    /**
     * tx is the characteristic writeBle writes to and rx is the one subscribed for notifications;
     * both stay null until onServicesDiscovered finds them in the current mode's service, and both
     * are cleared on connect and disconnect.
     */
    private static BluetoothGattCharacteristic mitone_gattcharacteristic_tx = null;
    private static BluetoothGattCharacteristic mitone_gattcharacteristic_rx = null;
    /**
     * 0 or 1. While 0, writeBle sends nothing, and DLG, JIELI and ESP_II notifications are
     * ignored. It becomes 1 in onMtuChanged, or straight after discovery in JIELI mode.
     */
    private static int mitone_service_ready = 0;

    /**
     * Entries are unique by address and re-sorted by descending RSSI after every accepted scan
     * hit; SearchMitoneDevice clears the list.
     */
    private ArrayList<MitoneBleDevice> mitoneBleDevicesList = new ArrayList<>();
    private RssiComparator rssiComparator = new RssiComparator();

    /**
     * Receives every accepted scan hit and, when SyncMode is 0, one call per incoming
     * notification.
     */
    private OnBLEResultListener mOnBLEResultListener = null;
    /**
     * Monitor notified after each incoming notification when SyncMode is not 0, so a thread
     * waiting on it wakes when the device answers.
     */
    private final Object signalWrite = new Object();

    /**
     * Private, and no method here assigns it, so it stays 1 and notifications always take the
     * signalWrite path.
     */
    private int SyncMode = 1;
    /**
     * Selects the UUID set, the scan name prefix and how notifications are parsed; ESP_II is the
     * default.
     */
    private int BleMode = BLE_ESP_II_MODE;

    /**
     * Reset to BLE_RESULT_INVAILD when the link becomes ready; in ESP mode it holds the first byte
     * of the last well-formed reply.
     */
    private int writeResult;
    /**
     * Payload of the last well-formed ESP reply or ESP_II 0x04 reply, or null after a malformed
     * one.
     */
    private byte[] ResultByte;
    /**
     * Uppercase hex of the payload carried by the last ESP_II 0x04 reply.
     */
    private String thisMacaddr;


    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Result codes; writeResult is compared against these and is set to BLE_RESULT_INVAILD when
     * the link becomes ready.
     */
    public static final int BLE_RESULT_INVAILD = 0;
    public static final int BLE_RESULT_SUCCESS = 1;
    public static final int BLE_RESULT_FAIL = 2;
    /**
     * Passed as the first argument of OnBLEResultListener.onBLEResult to tell a scan hit from a
     * data return.
     */
    public static final int BLE_FLAG_DATA_RETURN = 0;
    public static final int BLE_FLAG_SCAN_RESULT = 1;
    /**
     * Values accepted by setBleMode and tested throughout scanning, discovery and notification
     * parsing.
     */
    public static final int BLE_ESP_MODE = 0;
    public static final int BLE_DLG_MODE = 1;
    public static final int BLE_JIELI_MODE = 2;
    public static final int BLE_ESP_II_MODE = 3;

    /**
     * For BLE_FLAG_SCAN_RESULT the int is the RSSI and the strings are the device name and
     * address; for BLE_FLAG_DATA_RETURN it gets BLE_RESULT_INVAILD and two empty strings.
     */
    public interface OnBLEResultListener {
        void onBLEResult(int resultFlag, int resultInfoInt, String resultInfoString, String setMacaddr);
    }

    public void setOnBLEResultListener(OnBLEResultListener onBLEResultListener) {
        mOnBLEResultListener = onBLEResultListener;
    }

    /**
     * The GATT callbacks broadcast ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
     * ACTION_GATT_SERVICES_DISCOVERED and ACTION_GATT_SERVICES_AVAILABLE, each as a bare action
     * with no extras.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.belnolia.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.belnolia.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_AVAILABLE =
            "com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_AVAILABLE";

    public final static String ACTION_DATA_CHANGE =
            "com.belnolia.bluetooth.le.ACTION_DATA_CHANGE";

    public final static String ACTION_RSSI_READ =
            "com.belnolia.bluetooth.le.ACTION_RSSI_READ";

    public final static String ACTION_STATE_CONNECTED =
            "com.belnolia.bluetooth.le.ACTION_STATE_CONNECTED";
    public final static String ACTION_STATE_DISCONNECTED =
            "com.belnolia.bluetooth.le.ACTION_STATE_DISCONNECTED";

    public final static String ACTION_ServicesDiscovered_OVER =
            "com.belnolia.bluetooth.le.ACTION_ServicesDiscovered_OVER";
    public final static String ACTION_READ_Descriptor_OVER =
            "com.belnolia.bluetooth.le.ACTION_READ_Descriptor_OVER";
    public final static String ACTION_WRITE_Descriptor_OVER =
            "com.belnolia.bluetooth.le.ACTION_WRITE_Descriptor_OVER";
    public final static String ACTION_WRITE_OVER =
            "com.belnolia.bluetooth.le.ACTION_WRITE_OVER";
    public final static String ACTION_READ_OVER =
            "com.belnolia.bluetooth.le.ACTION_READ_OVER";

    public final static String DEVICE_DOES_NOT_SUPPORT_UART =
            "com.belnolia.bluetooth.le.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * The intent carries only the action, so receivers must call back into the service to get any
     * state.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a LocalBinder, so in-process clients call this service's methods directly
        // instead of through IPC.
        return mBinder;
    }

    /**
     * onUnbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind: ");
        // Unbinding tears the connection down, including sending the disconnect frame while the
        // link is still usable.
        close();
        return super.onUnbind(intent);
    }

    /**
     * getService returns this same service instance, which is how bound clients reach its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * The manager is looked up once and cached, but the adapter is re-read on each call; returns
     * false if either is unavailable.
     */
    public  boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.i(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.i(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true once a connection attempt has been started, not when it succeeds; the outcome
     * arrives later through mGattCallback as a broadcast.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        //清除之前标志位
        mitone_gattcharacteristic_tx = null;
        mitone_gattcharacteristic_rx = null;
        mitone_service_ready = 0;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0
            Log.i(TAG, "connect: 1");
            // TRANSPORT_LE makes a dual-mode device connect over LE rather than classic Bluetooth,
            // on API 23 and above.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);//android6.0
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        Log.i(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * State is cleared before the stack is asked to disconnect; mBluetoothGatt is kept so close
     * can still release it.
     */
    public void disconnect() {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Log.w(TAG, "disconnect ble not initialized");
            return;
        }

        //清除之前标志位
        mitone_gattcharacteristic_tx = null;
        mitone_gattcharacteristic_rx = null;
        mitone_service_ready = 0;
        mBluetoothGatt.disconnect();
        Log.w(TAG, "disconnect ble");

    }

    public void close() {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Log.w(TAG, "close ble not initialized");
            return;
        }
        // The disconnect frame must go out before disconnect, because disconnect clears the tx
        // characteristic and the ready flag, after which writeBle would refuse to send.
        setDeviceDisconnect();
        try {
            disconnect();
        } catch (Exception e) {
            Log.i(TAG, "close: Error 1");
            e.printStackTrace();
        }
        // Releases the GATT client; nulling it makes later disconnect and close calls return
        // early.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        Log.w(TAG, "close ble");
    }

    /**
     * name and pass must be non-null. The frame is 97 bytes: [0] command, [1..32] name, [33..96]
     * password, with unused bytes left zero. The limits are checked on UTF-8 byte counts.
     */
    public boolean SetWifiNamePassword(String name, String pass) {
        Log.i(TAG, "SetWifiName >>> " + name + " " + name.length());
        Log.i(TAG, "SetWifiPass >>> " + pass.length());
        if (name.getBytes(StandardCharsets.UTF_8).length > 32 || pass.getBytes(StandardCharsets.UTF_8).length > 64) {
            return false;
        }
        try {
            byte[] buffName = name.getBytes("UTF-8");
            byte[] buffPass = pass.getBytes("UTF-8");
            byte[] cmd = new byte[32 + 64 + 1];
            // ESP mode uses command byte 0x06; ESP_II and every other mode use 0x04, and modes
            // other than ESP_II are logged.
            if (BleMode == BLE_ESP_MODE) {
                cmd[0] = 0x06;
            } else if (BleMode == BLE_ESP_II_MODE) {
                cmd[0] = 0x04;
            } else {
                Log.i(TAG, "SetWifiPass mode err " + BleMode);
                cmd[0] = 0x04;
            }
            // 名称与密码中的双引号(0x22)不写入
            int nIndex = 1;
            for (int i = 0; i < buffName.length; i++) {
                if (buffName[i] != 0x22) {
                    cmd[nIndex] = buffName[i];
                    nIndex++;
                }
            }
            nIndex = 1 + 32;
            for (int i = 0; i < buffPass.length; i++) {
                if (buffPass[i] != 0x22) {
                    cmd[nIndex] = buffPass[i];
                    nIndex++;
                }
            }
            // 0 equals BLE_RESULT_INVAILD, so an earlier result cannot be mistaken for the answer
            // to this frame.
            writeResult = 0;
            return writeBle(cmd, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;

    }


    /**
     * Reads a private field of the GATT object through reflection; if the field is missing or
     * inaccessible it logs and returns false.
     */
    private static boolean isDeviceBusy() {
        boolean isBusy = false;
        try {
            isBusy = (Boolean) readField(mBluetoothGatt, "mDeviceBusy");
            Log.i(TAG, "isDeviceBusy:" + isBusy);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return isBusy;
    }

    /**
     * getDeclaredField only searches the runtime class itself, not its superclasses.
     */
    private static Object readField(Object object, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }


    /**
     * Lowercase, two digits per byte: a negative byte is lifted by 256, so -1 becomes 255 and
     * prints "ff", and 0x0a is padded to "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        //把数组每一字节换成两位16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(digital));
        }
        return hex.toString();
    }

    /**
     * Static so callers such as writeBleMidi need no instance. Returns false at once until both
     * the tx characteristic and the ready flag are set. True means the stack accepted the write,
     * not that the device confirmed it.
     */
    public static boolean writeBle(byte[] cmd, boolean executeAgain) {
        boolean ret = false;
        if (mitone_gattcharacteristic_tx == null || mitone_service_ready == 0) {
            return ret;
        }
        try {
            // The value is set once and reused by each retry.
            mitone_gattcharacteristic_tx.setValue(cmd);
            if (executeAgain) {
                // 最多重试 500ms
                long enterTime = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - enterTime >= 500) {
                        break;
                    }
                    ret = mBluetoothGatt.writeCharacteristic(mitone_gattcharacteristic_tx);
                    if (ret) {
                        break;
                    } else {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                ret = mBluetoothGatt.writeCharacteristic(mitone_gattcharacteristic_tx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Failures, including any caught exception, are logged with the frame in hex.
        if (!ret) {
            Log.e(TAG, "sendmsg failed >>> " + bytesToHex(cmd) + "  [" + executeAgain + "]");
        }
        return ret;
    }


    /**
     * Does nothing unless discovery has found rx. After enabling notifications locally, it writes
     * each descriptor of rx, choosing the notify value if the characteristic supports notify and
     * the indicate value if it supports only indicate.
     */
    public void setCharacteristicNotification() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || mitone_gattcharacteristic_rx == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        boolean b = mBluetoothGatt.setCharacteristicNotification(mitone_gattcharacteristic_rx, true);
        if (b) {
            List<BluetoothGattDescriptor> l_dps = mitone_gattcharacteristic_rx.getDescriptors();
            for (BluetoothGattDescriptor dp : l_dps) {
                if (dp != null) {
                    if ((mitone_gattcharacteristic_rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    else if ((mitone_gattcharacteristic_rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(dp);
                }
            }
        } else {
            Log.i(TAG, "ble set Characteristic Notification error");
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no connection.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered " + status);
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {// 服务已经被发现，获取出所有服务UUID
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    String uuid = gattService.getUuid().toString();

                    if (BleMode ==  BLE_DLG_MODE){
                        if (uuid.equals(mitone_dlg_service_uuid)) {
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();

                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                if (mitone_dlg_gattcharacteristic_rx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_rx = gattCharacteristic;
                                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                                    continue;
                                }
                                if (mitone_dlg_gattcharacteristic_tx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_tx = gattCharacteristic;
                                    continue;
                                }
                            }
                        }
                    }else if (BleMode ==  BLE_JIELI_MODE){
                        if (uuid.equals(mitone_jieli_service_uuid)) {
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();

                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                if (mitone_jieli_gattcharacteristic_rx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_rx = gattCharacteristic;
                                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                                    continue;
                                }
                                if (mitone_jieli_gattcharacteristic_tx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_tx = gattCharacteristic;
                                    continue;
                                }
                            }
                        }
                    }else if (BleMode == BLE_ESP_MODE || BleMode == BLE_ESP_II_MODE ){
                        if (uuid.equals(mitone_esp_service_uuid)) {
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();

                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                if (mitone_esp_gattcharacteristic_rx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_rx = gattCharacteristic;
                                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                                    continue;
                                }
                                if (mitone_esp_gattcharacteristic_tx_uuid.equals(gattCharacteristic.getUuid().toString())) {
                                    mitone_gattcharacteristic_tx = gattCharacteristic;
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // This step runs whatever the discovery status was. JIELI becomes ready at once; other
            // modes pause this callback thread for one second and then request the MTU, leaving
            // readiness to onMtuChanged.
            if (BleMode == BLE_JIELI_MODE) {// 杰理模式不设置MTU，直接就绪
                mitone_service_ready = 1;
                writeResult = BLE_RESULT_INVAILD;
                broadcastUpdate(ACTION_GATT_SERVICES_AVAILABLE);
            }else{
                try {
                    Thread.sleep(1000);
                    Log.i(TAG, "onServicesDiscovered set mtu " + mitone_mtu);
                    mBluetoothGatt.requestMtu(mitone_mtu);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] result = characteristic.getValue();
            // DLG and JIELI forward the raw bytes to the native library, but only once the link is
            // ready and the frame is non-empty.
            if (BleMode == BLE_DLG_MODE) {
                if (result.length > 0 && mitone_service_ready == 1) {
                    BelnoliaGameLib.SetDeviceBtData(result);
                }
            }else if(BleMode == BLE_JIELI_MODE){
                if (result.length > 0 && mitone_service_ready == 1) {
                    BelnoliaGameLib.SetDeviceBtData(result);
                }
            }else if(BleMode == BLE_ESP_MODE){
                // ESP frames are [0] result code, [1] payload length, [2..] payload, and are not
                // gated by the ready flag. For example {0x01,0x02,0xAA,0xBB} gives ResultByte
                // {0xAA,0xBB} and writeResult 1. A length byte of 0, a negative one, or one larger
                // than the bytes present leaves ResultByte null and writeResult INVAILD.
                writeResult = BLE_RESULT_INVAILD;
                int paralen = result.length > 1 ? result[1] : 0;
                if (paralen > 0 && paralen <= result.length - 2) {
                    ResultByte = new byte[paralen];
                    for(int i=2;i<paralen+2;i++) {
                        ResultByte[i-2] = result[i];
                    }
                    writeResult = result[0];
                }else{
                    ResultByte = null;
                }
            }else if(BleMode == BLE_ESP_II_MODE){
                if (result.length > 0 && mitone_service_ready == 1) {
                    // ESP_II dispatches on the first byte, and each branch checks that the bytes
                    // it reads are present.
                    if( result[0]==0x01){//在搜索WIFI
                        Log.i(TAG, "esp get re search wifi");
                        BelnoliaGameLib.cMsg2Java(0x400000);
                    }else if(result[0]==0x02 && result.length > 1){//获取到设备搜索到的WIFI
                        // Entries are 32-byte slots after two header bytes, so the count is
                        // clamped to both the advertised count and the slots present: length 66
                        // with result[1]=5 gives min(5, 64/32) = 2, and a negative count gives 0.
                        int TotalWifi = Math.max(0, Math.min(result[1], (result.length - 2) / 32));
                        Log.i(TAG, "esp get "+TotalWifi+" wifi ");
                        // The shared list is rebuilt from scratch for each reply.
                        espLoginActivity_ii.wifiListData.clear();
                        byte[] wifiname = new byte[32];
                        String esp_wifi_name = "";
                        for(int i=0;i<TotalWifi;i++){
                            int wifinamelen=0;
                            // Counts the non-zero bytes in the slot; for a name followed only by
                            // zero padding this equals its length, e.g. "ab" then 30 zeros gives
                            // 2.
                            for(int j=0;j<32;j++) {
                                wifiname[j] = result[i * 32 + 2 + j];
                                if (result[i * 32 + 2 + j] != 0) {
                                    wifinamelen++;
                                }
                            }
                            byte[] wifiname_bytes = new byte[wifinamelen];
                            for(int j=0;j<wifinamelen;j++) {
                                wifiname_bytes[j] = wifiname[j];
                            }
                            try {
                                esp_wifi_name = new String(wifiname_bytes, "UTF-8");
                                espLoginActivity_ii.wifiListData.add(esp_wifi_name);
                                Log.i(TAG, "esp get wifi list name "+i +" "+ esp_wifi_name);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty list, a single entry whose name has the expected prefix, and
                        // any other list each send different codes to the native library.
                        if(TotalWifi==0){
                            Log.i(TAG, "esp get totoal wifi none");
                            BelnoliaGameLib.cMsg2Java(0xaa005a);
                        }else{
                            if(TotalWifi==1 && espLoginActivity_ii.wifiListData.get(0).startsWith("MITONE")){
                                Log.i(TAG, "esp get connect mitone wifi");
                                BelnoliaGameLib.cMsg2Java(0x470000);
                                BelnoliaGameLib.Jmsg2Cui(27,1);
                            }else{
                                Log.i(TAG, "esp get connect last wifi");
                                BelnoliaGameLib.cMsg2Java(0x410000);
                                BelnoliaGameLib.Jmsg2Cui(27,2);
                            }
                        }
                    }else if(result[0]==0x03 && result.length > 1){//wifi连接结果
                        // result[1] == 1 means success, and the whole frame is handed to
                        // SetDeviceWifiData. On failure the pairing screen handles it while
                        // inEspPair is true; otherwise a code goes to the native library.
                        if(result[1]==0x01) {//esp 连接WIFI 结果
                            BelnoliaGameLib.cMsg2Java(0x450000);
                            BelnoliaGameLib.Jmsg2Cui(12,1);
                            BelnoliaGameLib.SetDeviceWifiData(result);
                            espLoginActivity_ii.bleGetWifiConnected();
                        }else{//WIFI 链接失败
                            if(espLoginActivity_ii.inEspPair){
                                espLoginActivity_ii.bleConnectFailed();
                            }else{
                                BelnoliaGameLib.cMsg2Java(0xe50000);
                            }
                            Log.i(TAG, "esp get wifi dis connect "+result[1]);
                        }
                    }else if(result[0]==0x04 && result.length > 1){//MAC地址ACK
                        // Same length-prefixed layout as ESP mode; for example a 6-byte payload
                        // becomes a 12-character uppercase hex string in thisMacaddr before
                        // bleGetWifiPSW runs.
                        int paralen = result[1];
                        Log.i(TAG, "esp get mac "+paralen);
                        if (paralen > 0 && paralen <= result.length - 2) {
                            ResultByte = new byte[paralen];
                            for(int i=0;i<paralen;i++) {
                                ResultByte[i]=result[i+2];
                            }
                            thisMacaddr = byteArrayToHexStr(ResultByte);
                            espLoginActivity_ii.bleGetWifiPSW();
                            Log.i(TAG, "ble cmd result string is " + thisMacaddr);
                        }else{
                            ResultByte = null;
                        }
                    }else if(result[0]==0x05){//网络匹配失败
                        BelnoliaGameLib.cMsg2Java(0xe50000);
                        Log.i(TAG, "esp get connect no wifi, need select");
                    }else if(result[0]==0x06 && result.length > 1){//启动录音ACK
                        // Elapsed time since startRecord, in milliseconds, is passed on as an int;
                        // result[1] == 0x02 is treated as success.
                        long timenow = System.currentTimeMillis();
                        long timeconsume = timenow - recordStartTime;
                        Log.i(TAG, "ble start record ret "+timeconsume+" - "+result[1]);
                        BelnoliaGameLib.Jmsg2Cui(23,(int)timeconsume);
                        if(result[1]==0x02) {//录音成功
                            BelnoliaGameLib.cMsg2Java(0x460000);
                        }else{//录音失败
                            BelnoliaGameLib.Jmsg2Cui(26,0);
                        }
                    }else if(result[0]==0x07){//停止录音ACK
                    }else if(result[0]==0x08 && result.length > 3){//获取时间差ACK
                        long timenow = System.currentTimeMillis();
                        // recordStartTime is set only by startRecord, so this elapsed time counts
                        // from the last record start, not from getDeltaTime. The assembled
                        // timedelta is only logged; just result[1] is passed on.
                        long timeconsume = timenow - recordStartTime;
                        // Little-endian: bytes 1 to 3 are read unsigned, and byte 4 is included
                        // only if present; {0x08,0x10,0x27,0x00} gives 0x2710 = 10000.
                        int timedelta = (result[1] & 0xff) + ((result[2] & 0xff) << 8) + ((result[3] & 0xff) << 16) + (result.length > 4 ? result[4] << 24 : 0);
                        Log.i(TAG, "ble get delta time " + timedelta+" - "+timeconsume);
                        BelnoliaGameLib.Jmsg2Cui(26,result[1]);
                    }
                }
            }

            /**
             * 等待ACK后释放值
             */
            if (SyncMode == 0){
                // This signalling runs after every notification in every mode, including frames
                // ignored because the link was not ready.
                if (mOnBLEResultListener != null) {
                    mOnBLEResultListener.onBLEResult(BLE_FLAG_DATA_RETURN, BLE_RESULT_INVAILD, "", "");
                }
            }else{
                // notify wakes only one thread waiting on signalWrite; with no waiter the signal
                // is lost.
                synchronized (signalWrite) {
                    signalWrite.notify();
                }
            }
        }

        // Write completions are not tracked, so writeBle's retry loop is the only pacing between
        // writes.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Readiness requires both success and the exact requested MTU; any other granted value
            // leaves writes refused.
            if (status == BluetoothGatt.GATT_SUCCESS){
                if (mtu == mitone_mtu){
                    mitone_service_ready = 1;
                    writeResult = BLE_RESULT_INVAILD;
                    broadcastUpdate(ACTION_GATT_SERVICES_AVAILABLE);
                }
            }
            Log.i(TAG, "onMtuChanged " + mtu +"/"+status);
        }
    };

    /**
     * Builds an 11-byte frame: 0xff, three fixed bytes, authdata[0..5], then 0xfe; authdata must
     * hold at least 6 bytes. Sent with retry.
     */
    public static void setDeviceAuth(byte[] authdata){
        byte[] authcmd = new byte[11];
        Log.i(TAG, "set device auth " + authdata[0] +""+ authdata[1]);
        authcmd[0] = (byte)0xff;
        authcmd[1] = (byte)0x47;
        authcmd[2] = (byte)0x54;
        authcmd[3] = (byte)0x41;
        for (int i = 0; i < 6; i++) {
            authcmd[i + 4] = authdata[i];
        }
        authcmd[10] = (byte)0xfe;

        writeBle(authcmd, true);
    }

    /**
     * Sends three 5-byte frames in order, framed by 0xff and 0xfe and differing only in byte 3;
     * the second is the same frame setDeviceMac sends. Each waits up to 500 ms to be accepted
     * before the next is built.
     */
    public void setDeviceFirstCmd(){
        byte[] firstcmd = new byte[5];
        firstcmd[0] = (byte)0xff;
        firstcmd[1] = (byte)0x47;
        firstcmd[2] = (byte)0x54;
        firstcmd[3] = (byte)0x56;
        firstcmd[4] = (byte)0xfe;
        writeBle(firstcmd, true);
        firstcmd[0] = (byte)0xff;
        firstcmd[1] = (byte)0x47;
        firstcmd[2] = (byte)0x54;
        firstcmd[3] = (byte)0x4d;
        firstcmd[4] = (byte)0xfe;
        writeBle(firstcmd, true);
        firstcmd[0] = (byte)0xff;
        firstcmd[1] = (byte)0x47;
        firstcmd[2] = (byte)0x54;
        firstcmd[3] = (byte)0x42;
        firstcmd[4] = (byte)0xfe;
        writeBle(firstcmd, true);
    }

    /**
     * Same framing as setDeviceFirstCmd with its own byte 3, sent in a single attempt.
     */
    public void setDeviceConnected(){
        byte[] Connected = new byte[5];
        Connected[0] = (byte)0xff;
        Connected[1] = (byte)0x47;
        Connected[2] = (byte)0x54;
        Connected[3] = (byte)0x43;
        Connected[4] = (byte)0xfe;
        writeBle(Connected, false);
    }
    public void setDeviceMac(){
        byte[] cmd = new byte[5];
        cmd[0] = (byte)0xff;
        cmd[1] = (byte)0x47;
        cmd[2] = (byte)0x54;
        cmd[3] = (byte)0x4d;
        cmd[4] = (byte)0xfe;
        writeBle(cmd, false);
    }

    /**
     * Called from close before the link is torn down; a single attempt, so if the stack is busy
     * the frame is simply not sent.
     */
    public void setDeviceDisconnect(){
        byte[] cmd = new byte[5];
        cmd[0] = (byte)0xff;
        cmd[1] = (byte)0x47;
        cmd[2] = (byte)0x54;
        cmd[3] = (byte)0x44;
        cmd[4] = (byte)0xfe;
        writeBle(cmd, false);
    }
    /**
     * Uses a different framing from the 0xff…0xfe commands: 0xfd, the character 'y', then 0xfc.
     */
    public void setDeviceCheckSlef(){
        byte[] checkslef = new byte[3];
        checkslef[0] = (byte)0xfd;
        checkslef[1] = (byte)'y';
        checkslef[2] = (byte)0xfc;
        writeBle(checkslef, false);
    }

    /**
     * A one-byte command, sent in a single attempt.
     */
    public void searchWifiList(){
        byte[] cmd = new byte[1];
        Log.i(TAG, "searchWifiList ");
        cmd[0] = (byte)0x01;
        writeBle(cmd, false);
    }

    public void connectLastWifi(){
        // Frame is [0] = 0x05 followed by the phone's current Wi-Fi name in UTF-8 at 1..32, zero
        // padded; the name must encode to at most 32 bytes to fit.
        byte[] cmd = new byte[33];
        for(int j=0;j<33;j++) {
            cmd[j] = 0;
        }
        cmd[0] = (byte)0x05;
        WifiUtils mWifiUtils = new WifiUtils(getApplicationContext());
        String curwifiname = mWifiUtils.getCurConnectName();
        Log.i(TAG, "connectLastWifi " + curwifiname);
        try {
            byte[] buffName = curwifiname.getBytes("UTF8");
            for(int j=0;j<buffName.length;j++) {
                cmd[j+1] = buffName[j];
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        writeBle(cmd, false);
    }

    /**
     * Joins the first network in the shared list as an open network with an empty password, so the
     * list must not be empty.
     */
    public void connectMitoneWifi(){
        WifiUtils mWifiUtils = new WifiUtils(getApplicationContext());
        mWifiUtils.connectWifi(espLoginActivity_ii.wifiListData.get(0),"",WifiUtils.TYPE_OPEN);
    }

    public void startRecord(){
        byte[] cmd = new byte[1];
        // The timestamp is taken before the write, so the elapsed time reported on the 0x06 reply
        // includes the time the write takes.
        recordStartTime = System.currentTimeMillis();
        cmd[0] = (byte)0x06;
        writeBle(cmd, false);
        Log.i(TAG, "ble start Record "+recordStartTime);
    }
    public void stopRecord(){
        byte[] cmd = new byte[1];
        Log.i(TAG, "ble stop Record ");
        cmd[0] = (byte)0x07;
        writeBle(cmd, false);
    }
    /**
     * Its reply is handled by the 0x08 branch in onCharacteristicChanged.
     */
    public void getDeltaTime(){
        byte[] cmd = new byte[1];
        Log.i(TAG, "get ble delta time");
        cmd[0] = (byte)0x08;
        writeBle(cmd, false);
    }

    /**
     * Sends the bytes as given, with no framing and a single attempt.
     */
    public static void writeBleMidi(byte[] mididata) {
        writeBle(mididata, false);
    }

    /**
     * Must be set before scanning and before discovery, since both the scan filter and the UUID
     * choice read BleMode when their callbacks run.
     */
    public void setBleMode(int intMode) {
        this.BleMode = intMode;
    }

    public int getBleMode() {
        return this.BleMode;
    }

    /**
     * Sets the RSSI floor used by onScanResult.
     */
    public void setCheckRssi(int intRSSI) {
        this.saved_rssi = intRSSI;
    }

    /**
     * Low latency, aggressive matching and a callback for every match mean each advertisement
     * reaches onScanResult, so listed RSSI values keep updating.
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY);// LOW_LATENCY 高功耗快速扫描
        builder.setMatchMode( ScanSettings.MATCH_MODE_AGGRESSIVE);// MATCH_MODE_ AGGRESSIVE宽泛, MATCH_MODE_STICKY苛刻
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);// CALLBACK_TYPE_ ALL_MATCHES宽泛,CALLBACK_TYPE_ FIRST_MATCH苛刻
        Log.i(TAG, "ble buildScanSettings");
        return builder.build();
    }

    /**
     * No hardware filter is used; all filtering happens by name and RSSI in onScanResult.
     */
    private List<ScanFilter> buildScanFilters() {
        return null;
    }

    /**
     * Returns the live list, which the scan callback keeps changing and re-sorting.
     */
    public ArrayList<MitoneBleDevice> getMitoneDevicesList(){
        return this.mitoneBleDevicesList;
    }

    /**
     * Clears the list and closes any connection before checking the adapter, so close runs even
     * when -1 is returned. It stops an earlier scan and then restarts scanning, sleeping 200 ms
     * and 500 ms on the calling thread; 0 means the scan was started.
     */
    public int SearchMitoneDevice() throws InterruptedException {
        mitoneBleDevicesList.clear();
        close();
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return -1;
        }
        Thread.sleep(200);
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callbackNew);
        Thread.sleep(500);
        mBluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), callbackNew);
        Log.w(TAG, "BluetoothAdapter start search.");
        return 0;
    }

    /**
     * Waits 100 ms, then starts discovery; results arrive in onServicesDiscovered. Requires a
     * connection created by connect.
     */
    public void discoverServices(){
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBluetoothGatt.discoverServices();
    }

    /**
     * Requires a successful initialize.
     */
    public int StopSearchMitoneDevice(){
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callbackNew);
        return 0;
    }

    /**
     * Sorts strongest first: a device at -50 comes before one at -80, and equal values compare as
     * 0.
     */
    class RssiComparator implements Comparator<MitoneBleDevice> {
        @Override
        public int compare(MitoneBleDevice device0, MitoneBleDevice device1) {
            int n0 = device0.rssi;
            int n1 = device1.rssi;
            if (n0 < n1) {
                return 1;
            } else if (n0 > n1) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * 搜索的Callback
     */
    final ScanCallback callbackNew = new ScanCallback() {
        // An advertisement is accepted only if it has a name, its RSSI is above saved_rssi, and
        // the name starts with the prefix tied to the current mode; DLG mode has no prefix, so
        // nothing is listed in that mode.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if(device.getName()==null) return;
            if (result.getRssi() > saved_rssi && ((device.getName().startsWith("MSCORE") && BleMode == BLE_ESP_II_MODE) || (device.getName().startsWith("MITONE") && BleMode == BLE_ESP_MODE) || (device.getName().startsWith("MT_EPIANO") && BleMode == BLE_JIELI_MODE))) {
                int foundIndex = -1;
                MitoneBleDevice FindDevice = null;
                // Linear search by address: a known device only has its RSSI updated, and a new
                // one is appended; the list is re-sorted and the listener is told about every
                // accepted advertisement, not just new devices.
                for (int i = 0; i < mitoneBleDevicesList.size(); i++) {
                    FindDevice = mitoneBleDevicesList.get(i);
                    if (FindDevice.address.equals(device.getAddress())) {
                        foundIndex = i;
                        break;
                    }
                }
                Log.i(TAG, "found device : " + device.getName() +"/" + device.getAddress() + "/" + foundIndex);
                if (foundIndex == -1) {
                    MitoneBleDevice NewDevice = new MitoneBleDevice();
                    NewDevice.address = device.getAddress();
                    NewDevice.name = device.getName();
                    NewDevice.rssi = result.getRssi();
                    mitoneBleDevicesList.add(NewDevice);
                }else{
                    FindDevice.rssi = result.getRssi();
                }
                Collections.sort(mitoneBleDevicesList, rssiComparator);
                if (mOnBLEResultListener != null) {
                    mOnBLEResultListener.onBLEResult(BLE_FLAG_SCAN_RESULT,result.getRssi() , device.getName(), device.getAddress());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "ScanFailed");
        }
    };

    /**
     * BLE_RESULT_INVAILD until an ESP-mode reply arrives after the link is ready.
     */
    public int getWriteResultInt() {
        return this.writeResult;
    }

    /**
     * Returns the array stored by the last reply; the next well-formed reply replaces it and a
     * malformed one sets it to null.
     */
    public byte[] getWriteResultByte() {
        return this.ResultByte;
    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        // Only acts when the adapter exists and is on; the change happens asynchronously.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "BluetoothAdapter close bt");
            mBluetoothAdapter.disable();
        }
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth(){
        // Only acts when the adapter exists and is off; it is on only once the system finishes
        // enabling it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "BluetoothAdapter open bt");
            mBluetoothAdapter.enable();
        }
    }

    public boolean BluetoothIsOpened(){
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Uppercase, two characters per byte, and null for null input: {0x0a, 0xff} becomes "0AFF".
     */
    private String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null){
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
