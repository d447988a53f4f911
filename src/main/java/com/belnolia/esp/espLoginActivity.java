/*
 * Walks the user through putting a device on a 2.4 GHz Wi-Fi network across three screens: pick a
 * network and password, confirm, then watch progress. After confirmation, two provisioning paths
 * run side by side. An ESP-TOUCH task, started 3 s later, carries the SSID, BSSID and password. A
 * background thread drives a Bluetooth LE state machine that finds the first listed device,
 * connects, writes the credentials and polls for a reply. Both paths report only through mHandler
 * on the main thread, which recolours six progress lines, stores a device key and a QR image on
 * success, and sets pairFinish so tvSuccess can open the next screen or return to step one.
 * isMessageCallback and BleSmartStatus are the state the two paths share.
 */
package com.belnolia.esp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.EspNetUtil;
import com.google.zxing.WriterException;
import com.belnolia.ble.MitoneBleDevice;
import com.belnolia.mitone.ChangeStyleColorUtils;
import com.belnolia.mitone.BelnoliaGameLib;
import com.belnolia.mitone.BelnoliaToast;
import com.belnolia.mitone.Musictsu;
import com.belnolia.mitone.OpensslCrypt;
import com.belnolia.mitone.R;
import com.belnolia.mitone.SharedPreferencesUtils;
import com.belnolia.mitone.WifiUtils;
import com.zxing.encoding.EncodingHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose layout1, layout2 and layout3 show STEP 1, 2 and 3. init() must run in onCreate
 * before any listener fires, and onDestroy stops the BLE thread and drops pending handler
 * messages.
 */
public class espLoginActivity extends AppCompatActivity  {
    private static final String ESPTag = "ESPTag";
    /**
     * Set by the BLE thread to the first entry of the service's device list; the connect step uses
     * its address.
     */
    private MitoneBleDevice currentMitoneDevice;//存储的当前设备
    private TextView login_next, tv_next2;//下一步2
    private ImageView image_wifiList, image_pwdIn, image_back2, image_back1, image2;//下拉框 ， 返回, 眼睛, 旋转的圈圈图
    private LinearLayout layout1, layout2, layout3;//下一步的布局
    private EditText edit_wifiName, edit_wifiPwd;//wifi
    /**
     * Latest scan results, kept so getBssidByName can match the chosen SSID later without scanning
     * again.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<>();
    /**
     * The same list object the adapter wraps, so getWifiInfo refills it in place and the popup
     * only needs notifyDataSetChanged.
     */
    private ArrayList<String> wifiListData = new ArrayList<>();//数据
    private ArrayAdapter<String> adapter;
    private ListPopupWindow popupWindow;
    /**
     * True once either path has stored a successful pairing. The ESP-TOUCH error paths post
     * ESP_MSG_FAILED only while it is false, so a late ESP-TOUCH failure cannot overwrite a
     * success. The BLE search step sets it back to false.
     */
    private boolean isMessageCallback = false;
    /**
     * True when the password field masks its text; it starts false, with the text visible.
     */
    private boolean isPassword = false;
    private AlertDialog dialog;//确认的对话框
    /**
     * 1 is entering the network, 2 is confirming, 3 is the progress list. onKeyDown reads it to
     * decide whether back returns to step 1 or closes the screen.
     */
    private int STEP = 1; //步骤
    private WifiUtils wifiUtils;
    private TextView tvSuccess, text_1, text_line1, text_line2, text_line3, text_line4, text_line5, text_line6;
    /**
     * Empty until a success message sets it; tvSuccess opens the next screen only when it is
     * non-empty.
     */
    private String IP = "";

    /**
     * Held so sendEspMessage can cancel an earlier task before starting another; the task's
     * release callback clears it.
     */
    private EsptouchAsyncTask4 mTask;

    /**
     * Points to the live activity from onCreate until onDestroy, and is null otherwise.
     */
    public static espLoginActivity wifiLoginActivity;

    /**
     * States of the BLE thread's loop. Each pass runs one state and then sleeps 500 ms; WAIT_END
     * makes the loop exit.
     */
    private static final int BLE_STATUS_START_SEARCH = 101;
    private static final int BLE_STATUS_GET_DEVICE = 102;
    private static final int BLE_STATUS_CONNECT_DEVICE = 103;
    private static final int BLE_STATUS_WAIT_CONNECTED = 104;
    private static final int BLE_STATUS_WAIT_ACKNOWLEDGEMENT = 105;
    private static final int BLE_STATUS_WAIT_CONNECTDEV = 106;
    private static final int BLE_STATUS_WAIT_END = 107;

    /**
     * Message codes for mHandler. The first four end a try; BLE_MSG_SEARCH through BLE_MSG_GETAWS
     * only move the highlighted progress line.
     */
    private static final int ESP_MSG_SUCCESS = 1001;
    private static final int ESP_MSG_FAILED = 1002;
    private static final int BLE_MSG_SUCCESS = 1003;

    private static final int BLE_MSG_FAILED = 1004;
    private static final int BLE_MSG_SEARCH = 1010;
    private static final int BLE_MSG_CONNECT = 1011;
    private static final int BLE_MSG_SENDPASS = 1012;
    private static final int BLE_MSG_GETAWS = 1013;


    /**
     * Written by the dialog's Yes handler and by the BLE thread, which reads it on each pass to
     * pick its step.
     */
    private int BleSmartStatus;

    /**
     * Hex form of the reply bytes the device sends back over BLE; six bytes give twelve
     * characters.
     */
    private String thisMacaddr;
    private Thread BleConnectThread;

    /**
     * Last result of is5G; getWifiInfo resets it to false before checking the connected network.
     */
    private boolean is5Gwifi = true;

    /**
     * Guards tvSuccess, so clicks do nothing until a success or failure message has been handled.
     */
    private boolean pairFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChangeStyleColorUtils.setStatusColor(this);
        setContentView(R.layout.activity_wifi_login);
        wifiLoginActivity = this;
        init();
        // Bluetooth is switched on here and switched off again in onDestroy.
        Musictsu.mBluetoothLeService.openBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(ESPTag, "wifi login on Destroy");
        // A null thread or any error in these two calls is caught, so the BLE close and Bluetooth
        // shutdown below still run.
        try {
            BleConnectThread.interrupt();
            Musictsu.mBluetoothLeService.StopSearchMitoneDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(ESPTag, "wifi login close ble connect thread");
        Musictsu.mBluetoothLeService.close();
        Musictsu.mBluetoothLeService.closeBluetooth();
        Log.i(ESPTag, "wifi login close");

        wifiUtils = null;
        wifiLoginActivity = null;
        // Drops delayed posts, such as the 3 s sendEspMessage and the 1 s result messages, so none
        // reach the views after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Initialization interface
     */
    private void init() {
        Log.i(ESPTag, "wifi login init ");

        // Reset on every init, so tvSuccess clicks are ignored until a new result arrives.
        pairFinish = false;
        thisMacaddr = "";
        wifiUtils = new WifiUtils(getApplicationContext());
        login_next = findViewById(R.id.login_next);
        edit_wifiName = findViewById(R.id.edit_wifiName);
        edit_wifiPwd = findViewById(R.id.edit_wifiPwd);


        image_wifiList = findViewById(R.id.image_wifiList);
        image_pwdIn = findViewById(R.id.image_pwdIn);
        image_back2 = findViewById(R.id.image_back2);
        image_back1 = findViewById(R.id.image_back1);
        image2 = findViewById(R.id.image2);
        // The spinner's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable anim = (AnimationDrawable) image2.getBackground();
        anim.start();
        tv_next2 = findViewById(R.id.tv_next2);
        text_1 = findViewById(R.id.text_1);


        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout3 = findViewById(R.id.layout3);

        // The screen starts on step 1, entering the network.
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);

        text_line1 = findViewById(R.id.text_line1);
        text_line2 = findViewById(R.id.text_line2);
        text_line3 = findViewById(R.id.text_line3);
        text_line4 = findViewById(R.id.text_line4);
        text_line5 = findViewById(R.id.text_line5);
        text_line6 = findViewById(R.id.text_line6);
        text_line1.setText(R.string.Login3_title0);
        text_line2.setText(R.string.Login3_title1);
        text_line3.setText(R.string.Login3_title2);
        text_line4.setText(R.string.Login3_title3);
        text_line5.setText(R.string.Login3_title4);
        text_line6.setText(R.string.Login3_title5);
        text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
        text_line2.setTextColor(getResources().getColor(R.color.blue));
        text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
        text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
        text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
        text_line6.setTextColor(getResources().getColor(R.color.ltgrey));

        tvSuccess = findViewById(R.id.tvSuccess);
        tvSuccess.setVisibility(View.INVISIBLE);
        // Shown only after a result. With a value in IP it opens the next screen, passing IP, and
        // closes this one. Otherwise it resets to step 1 so the user can try again.
        tvSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pairFinish) {
                    if (IP.length() > 0) {
                        Intent intent = new Intent(espLoginActivity.this, Musictsu.class);
                        intent.putExtra("IP", IP);
                        startActivity(intent);
                        finish();
                    } else {
                        STEP = 1;
                        layout1.setVisibility(View.VISIBLE);
                        layout2.setVisibility(View.GONE);
                        layout3.setVisibility(View.GONE);
                        tvSuccess.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Confirmation for step 2. Only Yes starts provisioning; No just closes the dialog.
        dialog = new AlertDialog.Builder(this)
                .setTitle("").setIcon(R.drawable.icon)
                .setMessage(getResources().getString(R.string.Login2_sure))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Step 3 shows layout3, the progress list.
                        STEP = 3;

                        // Restores the normal texts, because a failed try replaces all six with
                        // failure texts.
                        text_line1.setText(R.string.Login3_title0);
                        text_line2.setText(R.string.Login3_title1);
                        text_line3.setText(R.string.Login3_title2);
                        text_line4.setText(R.string.Login3_title3);
                        text_line5.setText(R.string.Login3_title4);
                        text_line6.setText(R.string.Login3_title5);

                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.GONE);
                        layout3.setVisibility(View.VISIBLE);
                        // ESP-TOUCH starts 3 s later on the main thread, while the BLE thread
                        // below starts at once. Both report their results through mHandler.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                sendEspMessage();
                            }
                        }, 3000);

                        // If Bluetooth is off, no thread starts; BLE_MSG_FAILED is posted after
                        // 100 ms, which shows the failure texts and enables tvSuccess even though
                        // ESP-TOUCH is still scheduled.
                        if (Musictsu.mBluetoothLeService.BluetoothIsOpened()) {
                            // A thread left from an earlier try is stopped first.
                            if (BleConnectThread != null) BleConnectThread.interrupt();
                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                            BleConnectThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Poll counter used by every state and reset on each state
                                    // change. At 500 ms a pass, a limit of 30 is about 15 s.
                                    int retrySearch = 0;

                                    while (!Thread.currentThread().isInterrupted()) {
                                        if (BleSmartStatus == BLE_STATUS_START_SEARCH) {
                                            // Highlights the search line. The search call declares
                                            // InterruptedException; if it is thrown, the loop
                                            // ends.
                                            mHandler.sendEmptyMessageDelayed(BLE_MSG_SEARCH, 100);
                                            isMessageCallback = false;
                                            Log.i(ESPTag, "ble start to search device ");

                                            try {
                                                Musictsu.mBluetoothLeService.SearchMitoneDevice();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                            // Later passes poll the service's device list for
                                            // results.
                                            BleSmartStatus = BLE_STATUS_GET_DEVICE;
                                            retrySearch = 0;
                                        } else if (BleSmartStatus == BLE_STATUS_GET_DEVICE) {
                                            // Takes the first device found, stops searching and
                                            // moves on to connect.
                                            if (Musictsu.mBluetoothLeService.getMitoneDevicesList().size() > 0) {
                                                currentMitoneDevice = Musictsu.mBluetoothLeService.getMitoneDevicesList().get(0);

                                                Musictsu.mBluetoothLeService.StopSearchMitoneDevice();
                                                BleSmartStatus = BLE_STATUS_CONNECT_DEVICE;
                                                retrySearch = 0;

                                                Log.i(ESPTag, "get ble device " + currentMitoneDevice.name + " - " + currentMitoneDevice.address);
                                                mHandler.sendEmptyMessageDelayed(BLE_MSG_CONNECT, 100);
                                            }

                                            // After 50 empty polls, about 25 s, the search is
                                            // stopped and restarted from scratch. Finding a device
                                            // resets the count first, so this cannot fire on that
                                            // pass.
                                            if (++retrySearch > 50) {
                                                Log.i(ESPTag, "no mitone device research ");
                                                Musictsu.mBluetoothLeService.StopSearchMitoneDevice();
                                                BleSmartStatus = BLE_STATUS_START_SEARCH;
                                            }
                                        } else if (BleSmartStatus == BLE_STATUS_CONNECT_DEVICE) {
                                            // A refused connect goes back to searching instead of
                                            // retrying the same address.
                                            if (Musictsu.mBluetoothLeService.connect(currentMitoneDevice.address)) {
                                                BleSmartStatus = BLE_STATUS_WAIT_CONNECTED;
                                                retrySearch = 0;
                                            } else {
                                                Log.i(ESPTag, "can not connect to " + currentMitoneDevice.address + ", research");
                                                BleSmartStatus = BLE_STATUS_START_SEARCH;
                                            }
                                        } else if (BleSmartStatus == BLE_STATUS_WAIT_CONNECTED) {
                                            // Waits up to 30 polls, about 15 s, for the link. On
                                            // timeout it closes the link, posts BLE_MSG_FAILED
                                            // after 1 s and ends the loop.
                                            if (++retrySearch > 30) {
                                                Log.i(ESPTag, "ble gatt not ready retry ");
                                                Musictsu.mBluetoothLeService.close();
                                                mHandler.sendEmptyMessageDelayed(BLE_MSG_FAILED, 1000);
                                                BleSmartStatus = BLE_STATUS_WAIT_END;
                                            }

                                            // All three connection flags must be set before
                                            // writing. The credentials are read straight from the
                                            // text fields. If the write call returns false, the
                                            // state stays the same and the next pass tries again.
                                            if (Musictsu.isConnectedBleGatt && Musictsu.FLAG_DISCOVERED && Musictsu.FLAG_AVAILABLE) {
                                                Log.i(ESPTag, "ble ssid is " + edit_wifiName.getText().toString());

                                                mHandler.sendEmptyMessageDelayed(BLE_MSG_SENDPASS, 100);
                                                if (Musictsu.mBluetoothLeService.SetWifiNamePassword(edit_wifiName.getText().toString(), edit_wifiPwd.getText().toString())) {
                                                    BleSmartStatus = BLE_STATUS_WAIT_ACKNOWLEDGEMENT;
                                                    retrySearch = 0;
                                                }
                                            }
                                        } else if (BleSmartStatus == BLE_STATUS_WAIT_ACKNOWLEDGEMENT) {
                                            // A write result of 1 with a non-empty reply means the
                                            // device answered, and the reply bytes become
                                            // thisMacaddr in hex. An empty reply is only logged,
                                            // and the next pass checks again.
                                            if (Musictsu.mBluetoothLeService.getWriteResultInt() == 1) {
                                                Message message = mHandler.obtainMessage();
                                                message.what = BLE_MSG_GETAWS;
                                                byte[] resultbyte = Musictsu.mBluetoothLeService.getWriteResultByte();
                                                if (resultbyte != null && resultbyte.length != 0) {

                                                    // This hex string is also what BLE_MSG_SUCCESS
                                                    // carries later.
                                                    thisMacaddr = byteArrayToHexStr(resultbyte);

                                                    Log.i(ESPTag, "ble cmd result string is " + thisMacaddr);

                                                    mHandler.sendMessageDelayed(message, 1000);


                                                    // From here the next state polls Jmsg2Cui(20, 0)
                                                    // until it returns non-zero.
                                                    BleSmartStatus = BLE_STATUS_WAIT_CONNECTDEV;
                                                    BelnoliaGameLib.Jmsg2Cui(12,1);
                                                    retrySearch = 0;
                                                } else {
                                                    Log.i(ESPTag, "ble cmd result string is null, err");
                                                }
                                            } else if (++retrySearch > 30) {
                                                Log.i(ESPTag, "ble gatt not ready retry ");
                                                Musictsu.mBluetoothLeService.close();
                                                mHandler.sendEmptyMessageDelayed(BLE_MSG_FAILED, 1000);
                                                BleSmartStatus = BLE_STATUS_WAIT_END;
                                            }
                                        } else if (BleSmartStatus == BLE_STATUS_WAIT_CONNECTDEV) {
                                            // Waits up to 60 passes, about 30 s. A non-zero result
                                            // posts BLE_MSG_SUCCESS carrying thisMacaddr after 1
                                            // s; a timeout closes the link and posts
                                            // BLE_MSG_FAILED.
                                            int ret = BelnoliaGameLib.Jmsg2Cui(20, 0);
                                            if (ret != 0) {
                                                Message message = mHandler.obtainMessage();
                                                message.obj = thisMacaddr;
                                                message.what = BLE_MSG_SUCCESS;
                                                mHandler.sendMessageDelayed(message, 1000);

                                                BleSmartStatus = BLE_STATUS_WAIT_END;
                                            } else if (++retrySearch > 60) {
                                                Log.i(ESPTag, "wifi not connected ");
                                                Musictsu.mBluetoothLeService.close();
                                                mHandler.sendEmptyMessageDelayed(BLE_MSG_FAILED, 1000);
                                                BleSmartStatus = BLE_STATUS_WAIT_END;
                                            }
                                        } else if (BleSmartStatus == BLE_STATUS_WAIT_END) {
                                            // Every success and failure branch sets WAIT_END, so
                                            // this break is the normal exit.
                                            break;
                                        }

                                        // Sleeping paces every state, and an interrupt that
                                        // arrives during the sleep ends the loop.
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            });

                            BleConnectThread.start();
                        } else {
                            mHandler.sendEmptyMessageDelayed(BLE_MSG_FAILED, 100);
                            BleSmartStatus = BLE_STATUS_WAIT_END;
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Scans and prefills the SSID field before the popup adapter is built over wifiListData.
        getWifiInfo();
        //Initialize wifi popupList
        initWifiListDialog();
        // Interactive humanization
        setListener();

    }

    /**
     * ADD WIFI POPUPLIST dialog
     */
    private void initWifiListDialog() {
        // Drop-down under the SSID field listing wifiListData; picking a row copies that name into
        // the field.
        popupWindow = new ListPopupWindow(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wifiListData);
        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(edit_wifiName);
        popupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
        popupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edit_wifiName.setText(wifiListData.get(position));
                popupWindow.dismiss();
            }
        });
        // Next is enabled, and the password field starts focused with its text visible, matching
        // isPassword false and the open-eye icon.
        login_next.setEnabled(true);
        login_next.setAlpha(1);
        text_1.setText(R.string.Login1_WifiHint);
        edit_wifiPwd.requestFocus();
        edit_wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        isPassword = false;
        image_pwdIn.setImageResource(R.drawable.wifipwd_dis);


    }

    /**
     * Interactive humanization
     */
    private void setListener() {
        image_back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Goes from step 2 back to step 1 by switching layouts only.
        image_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STEP = 1;
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.GONE);
                layout3.setVisibility(View.GONE);
            }
        });
        // Next on step 2 only opens the confirmation dialog; provisioning starts from its Yes
        // button.
        tv_next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        login_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are required. The password is trimmed for this check, but the name
                // is not, so a name made only of spaces passes.
                if (edit_wifiPwd.getText().toString().trim().length() == 0 || edit_wifiName.getText().length() == 0) {
                    BelnoliaToast.makeText(espLoginActivity.this, R.string.Login1_NoInput, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        //Go to the next step
                        STEP = 2;
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(ESPTag, "onClick: wifiLogin  280 " + e.toString());
                    }
                }
            }
        });
        // Rescans on every tap so the popup shows current 2.4 GHz networks; getWifiInfo may also
        // rewrite the SSID field.
        image_wifiList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWifiInfo();
                adapter.notifyDataSetChanged();
                popupWindow.show();

            }
        });
        // Switches between visible and masked password text, keeping isPassword and the icon in
        // step.
        image_pwdIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPassword) {
                    edit_wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isPassword = false;
                    image_pwdIn.setImageResource(R.drawable.wifipwd_dis);
                } else {
                    isPassword = true;
                    edit_wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    image_pwdIn.setImageResource(R.drawable.wifipwd_in);
                }
            }
        });
    }

    /**
     * 检测当前wifi频率与设备兼容
     */
    private boolean is5G(WifiInfo connectionInfo) {
        boolean flag = true;
        String tempSSID = connectionInfo.getSSID();
        int fre = 0;
        // On API 21 and below, the frequency comes from the first scan result whose SSID equals
        // the connected one, with or without the quotes WifiInfo puts around it. Later releases
        // read it from WifiInfo directly. With no match the frequency stays 0.
        if (Build.VERSION.SDK_INT <= 21) {
            List<ScanResult> scanResults = wifiUtils.getScanResult();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(tempSSID) || scanResult.SSID.equals(tempSSID.replaceAll("\"", ""))) {
                    fre = scanResult.frequency;
                    break;
                }
            }

        } else {
            fre = connectionInfo.getFrequency();
        }
        // Only 4900–5900 MHz returns true. Any other value, including 0 from no match, returns
        // false: for example, 2437 gives false and 5180 gives true.
        if (fre > 4900 && fre < 5900) {
            flag = is5Gwifi = true;
        } else if (fre > 2400 && fre < 2500) {
            flag = is5Gwifi = false;
        } else flag = is5Gwifi = false;
        return flag;
    }

    /**
     * 获取当前wifiSsid
     */
    private void getWifiInfo() {
        try {
            // The list is rebuilt from scratch on each call.
            wifiListData.clear();
            wifiUtils.startScan();
            scanResults.clear();
            scanResults.addAll(wifiUtils.getScanResult());
            for (int i = 0; i < scanResults.size(); i++) {
                String name = scanResults.get(i).SSID;
                name = name.toLowerCase();
                // Names containing either marker are skipped, and only non-blank 2.4 GHz networks
                // (2400–2500 MHz) are offered. The matching is done on the lower-cased name, but
                // the list shows the SSID in its original case.
                if (name.contains("walkaraoke") || name.contains("mitone")) {

                } else if (name.trim().length() > 0) {
                    if (scanResults.get(i).frequency > 2400 && scanResults.get(i).frequency < 2500) {
                        wifiListData.add(scanResults.get(i).SSID);

                    }
                }
            }
            // If the connected network's name contains a marker, the field is left as it is. A
            // network that is not 5 GHz is used directly, with its quotes removed.
            is5Gwifi = false;
            WifiInfo wifiInfo = wifiUtils.getConnectedWifiInfo();
            if (wifiInfo != null) {
                if (wifiInfo.getSSID().toLowerCase().contains("walkaraoke") || wifiInfo.getSSID().toLowerCase().contains("mitone")) {

                } else {
                    if (!is5G(wifiInfo)) {
                        edit_wifiName.setText(wifiInfo.getSSID().replace("\"", ""));
                    } else {
                        edit_wifiName.setText(wifiListData.get(0).trim());
                        String tempSSID = wifiInfo.getSSID().replace("\"", "");
                        for (int i = 0; i < wifiListData.size(); i++) {
                            if (tempSSID.startsWith(wifiListData.get(i).trim())) {
                                edit_wifiName.setText(wifiListData.get(i).trim());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(ESPTag, " err --getWifiInfo: " + e.toString());
        }
    }

    /**
     * Connect to the device using ESP-TOUCH for a network asynchronous task and receive a callback.
     */
    private void sendEspMessage() {
        try {
            isMessageCallback = false;
            // Credentials are read from the fields when the task is built, after the 3 s delay.
            byte[] ssid = ByteUtil.getBytesByString(edit_wifiName.getText().toString());
            byte[] password = ByteUtil.getBytesByString(edit_wifiPwd.getText().toString());
            Log.i(ESPTag, "wifi ssid is " + edit_wifiName.getText().toString());
            byte[] bssid;
            String Bssid = getBssidByName(edit_wifiName.getText().toString().trim());
            // With no matching scan result, the SSID bytes are passed as the BSSID argument.
            if (Bssid.isEmpty()) {
                bssid = ssid;
            } else {
                bssid = EspNetUtil.parseBssid2bytes(Bssid);
            }
            // The fourth argument is the device count as text bytes, here "1".
            String deviceCount = "1";
            byte[] deviceCounts = deviceCount.getBytes();
            // A retry cancels any task still held before replacing it.
            if (mTask != null) {
                mTask.cancelEsptouch();
            }
            mTask = new EsptouchAsyncTask4(this);
            mTask.setOperaListener(new EsptouchAsyncTask4.OperaListener() {
                @Override
                public void release() {
                    mTask = null;
                }

                @Override
                public void begainOpera() {
                    Log.i(ESPTag, "begainOpera: ");

                }

                // Posts the raw result to ESP_MSG_SUCCESS after 2 s; that handler parses it and
                // ignores strings without "success".
                @Override
                public void endOpera(String result) {
                    Log.i(ESPTag, "endOpera: " + result);
                    Message message = mHandler.obtainMessage();
                    message.what = ESP_MSG_SUCCESS;
                    message.obj = result;
                    mHandler.sendMessageDelayed(message,2000);
                }

                // Failure is shown only when BLE has no GATT link and no success has been stored,
                // so an ESP-TOUCH error does not interrupt a running BLE attempt or a finished
                // pairing.
                @Override
                public void error() {
                    Log.e(ESPTag, "esp touch error");

                    if (!Musictsu.isConnectedBleGatt) {
                        if (!isMessageCallback) {
                            mHandler.sendEmptyMessageDelayed(ESP_MSG_FAILED, 1000);
                        }
                    }
                }
            });

            mTask.execute(ssid, bssid, password, deviceCounts);


        } catch (Exception e) {
            // Any setup error is reported like a task error, under the same two conditions.
            Log.e(ESPTag, "sendEspMessage catch :: " + e.toString());
            if (!Musictsu.isConnectedBleGatt) {
                if (!isMessageCallback) {
                    mHandler.sendEmptyMessageDelayed(ESP_MSG_FAILED, 1000);
                }
            }
        }
    }

    /**
     * Find the BSSID of the first scanned network whose SSID is the given name
     *
     * @param name the network name to look for
     * @return the BSSID, or an empty string if none matches
     */
    private String getBssidByName(String name) {
        // Stays empty when nothing matches; sendEspMessage tests for that.
        String bssid = "";
        for (int i = 0; i < scanResults.size(); i++) {
            // The SSID must equal the name, so "Home" never takes the BSSID of "Home-5G".
            if (scanResults.get(i).SSID.equals(name)) {
                bssid = scanResults.get(i).BSSID;
                break;
            }
        }
        return bssid;
    }

    /**
     * Back on step 2 returns to step 1; on steps 1 and 3 it closes the screen. Back is always
     * consumed, while other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (STEP == 2) {
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.GONE);
                layout3.setVisibility(View.GONE);
                STEP = 1;
            } else {
                finish();
            }
            b = true;
        }
        return b;
    }

    /**
     * Bound to the thread that constructs the activity, the main thread, so every view change from
     * the BLE thread and the ESP-TOUCH callbacks passes through here. Returning false lets
     * Handler.handleMessage run afterwards, which does nothing for this plain Handler.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ESP_MSG_SUCCESS:
                    // Expects a comma-separated result whose second and third fields are key=value
                    // pairs holding the BSSID and the IP. A BSSID of aabbccddeeff gives the stored
                    // key MITONE-DDEEFF, built from its last six characters.
                    String result = (String) msg.obj;
                    if (result.length() > 0 && result.contains("success")) {
                        String[] arrs = result.split(",");
                        String bssid = arrs[1].split("=")[1].trim();
                        String ip = arrs[2].split("=")[1].trim();

                        String key = "MITONE-" + bssid.substring(bssid.length() - 6, bssid.length()).toUpperCase();
                        SharedPreferencesUtils.setParamUserMessage(espLoginActivity.this, Constants.KEEP_DEVICE_NAME, key);
                        isMessageCallback = true;
                        // The QR payload is the fixed prefix, the <MAC> tag and the upper-case
                        // BSSID, encrypted and saved as a 128-pixel QR.png in the app's external
                        // files directory. A WriterException is only printed, and the pairing
                        // still counts as done.
                        String QRSting = "belnolia_mitone" + "<MAC>" + bssid.toUpperCase();
                        String QRStingEncrpty = OpensslCrypt.encrypt(QRSting);
                        try {
                            EncodingHandler.createQRCodeFile(QRStingEncrpty, 128, getExternalFilesDir(null) + "/QR.png");
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line6.setTextColor(getResources().getColor(R.color.blue));
                        tvSuccess.setText(R.string.Login3_return);
                        tvSuccess.setVisibility(View.VISIBLE);
                        // A non-empty IP makes tvSuccess open the next screen.
                        IP = ip;
                        pairFinish = true;
                    }
                    break;
                case ESP_MSG_FAILED:
                    // Replaces all six texts and turns every line blue. With pairFinish set and IP
                    // empty, tvSuccess then returns to step 1.
                    text_line1.setText(R.string.Login3_failed0);
                    text_line2.setText(R.string.Login3_failed1);
                    text_line3.setText(R.string.Login3_failed2);
                    text_line4.setText(R.string.Login3_failed3);
                    text_line5.setText(R.string.Login3_failed4);
                    text_line6.setText(R.string.Login3_failed5);
                    text_line1.setTextColor(getResources().getColor(R.color.blue));
                    text_line2.setTextColor(getResources().getColor(R.color.blue));
                    text_line3.setTextColor(getResources().getColor(R.color.blue));
                    text_line4.setTextColor(getResources().getColor(R.color.blue));
                    text_line5.setTextColor(getResources().getColor(R.color.blue));
                    text_line6.setTextColor(getResources().getColor(R.color.blue));
                    tvSuccess.setText(R.string.Login3_tryagain);
                    tvSuccess.setVisibility(View.VISIBLE);
                    pairFinish = true;
                    break;
                case BLE_MSG_SUCCESS:
                    // Only a 12-character string, that is six reply bytes, is accepted. Any other
                    // length changes nothing on screen and leaves pairFinish as it was. The key
                    // uses all twelve characters, unlike the ESP-TOUCH case, which keeps six.
                    String thisMacaddr = (String) msg.obj;
                    if (thisMacaddr.length() == 12) {
                        String key = "MITONE-" + thisMacaddr.toUpperCase();

                        SharedPreferencesUtils.setParamUserMessage(espLoginActivity.this, Constants.KEEP_DEVICE_NAME, key);
                        isMessageCallback = true;
                        String QRSting = "belnolia_mitone" + "<MAC>" + thisMacaddr.toUpperCase();
                        String QRStingEncrpty = OpensslCrypt.encrypt(QRSting);
                        try {
                            EncodingHandler.createQRCodeFile(QRStingEncrpty, 128, getExternalFilesDir(null) + "/QR.png");
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
                        text_line6.setTextColor(getResources().getColor(R.color.blue));
                        tvSuccess.setText(R.string.Login3_return);
                        tvSuccess.setVisibility(View.VISIBLE);
                        // IP gets a fixed non-empty value, so tvSuccess opens the next screen.
                        IP = "123456";
                        pairFinish = true;
                    }
                    break;
                case BLE_MSG_FAILED:
                    // Shows the same failure screen as ESP_MSG_FAILED.
                    text_line1.setText(R.string.Login3_failed0);
                    text_line2.setText(R.string.Login3_failed1);
                    text_line3.setText(R.string.Login3_failed2);
                    text_line4.setText(R.string.Login3_failed3);
                    text_line5.setText(R.string.Login3_failed4);
                    text_line6.setText(R.string.Login3_failed5);
                    text_line1.setTextColor(getResources().getColor(R.color.blue));
                    text_line2.setTextColor(getResources().getColor(R.color.blue));
                    text_line3.setTextColor(getResources().getColor(R.color.blue));
                    text_line4.setTextColor(getResources().getColor(R.color.blue));
                    text_line5.setTextColor(getResources().getColor(R.color.blue));
                    text_line6.setTextColor(getResources().getColor(R.color.blue));
                    tvSuccess.setText(R.string.Login3_tryagain);
                    tvSuccess.setVisibility(View.VISIBLE);
                    pairFinish = true;
                    break;
                case BLE_MSG_SEARCH:
                    text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line2.setTextColor(getResources().getColor(R.color.blue));
                    text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line6.setTextColor(getResources().getColor(R.color.ltgrey));
                    break;
                case BLE_MSG_CONNECT:
                    text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line3.setTextColor(getResources().getColor(R.color.blue));
                    text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line6.setTextColor(getResources().getColor(R.color.ltgrey));
                    break;
                case BLE_MSG_SENDPASS:
                    text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line4.setTextColor(getResources().getColor(R.color.blue));
                    text_line5.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line6.setTextColor(getResources().getColor(R.color.ltgrey));
                    break;
                case BLE_MSG_GETAWS:
                    text_line1.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line2.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line3.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line4.setTextColor(getResources().getColor(R.color.ltgrey));
                    text_line5.setTextColor(getResources().getColor(R.color.blue));
                    text_line6.setTextColor(getResources().getColor(R.color.ltgrey));
                    break;
            }
            return false;
        }
    });
    /**
     * Builds upper-case hex, two characters per byte. For example, {0x1A, (byte) 0xFF} gives
     * "1AFF", an empty array gives an empty string and null gives null.
     */
    public String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null){
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift and the
            // table index stay within 0–15.
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
