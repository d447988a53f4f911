/*
 * Drives a two-screen flow that hands a Wi-Fi name and password to a device and shows the pairing
 * result. The user picks a network from the shared wifiListData list and enters a password.
 * login_next then passes both to Musictsu.mBluetoothLeService, while STEP tracks which screen is
 * showing. Progress arrives through the static ble* methods, which post to mHandler on the main
 * looper. mHandler updates the static status views and, after a connect notice, polls
 * BelnoliaGameLib until it reports success or timeout; the static flags pairSuccess and
 * pairResault carry the outcome back to the login_next click handler.
 */
package com.belnolia.esp_ii;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolia.mitone.ChangeStyleColorUtils;
import com.belnolia.mitone.BelnoliaGameLib;
import com.belnolia.mitone.BelnoliaToast;
import com.belnolia.mitone.Musictsu;
import com.belnolia.mitone.R;
import com.belnolia.mitone.WifiUtils;

import java.util.ArrayList;

public class espLoginActivity_ii extends AppCompatActivity{
    private final static String ESPTag = "ESPTag_II";
    private LinearLayout layout1;
    private LinearLayout layout2;
    private static TextView login_next;
    private static TextView current_status;
    private EditText edit_wifiName;
    private EditText edit_wifiPwd;
    private ImageView image_back1;
    private ImageView image_back2;
    private ImageView image_wifiList;
    private ImageView image_pwdIn;
    private ListView wifilistView;
    private TextView currentWifi;
    private static ProgressBar progressBar;
    private TextView tv_next2;
    private TextView tv_rescan;
    private ArrayAdapter<String> adapter;
    /**
     * Screen state: 1 is the network list (layout2 shown), 2 is password entry (layout1 shown),
     * and 3 means the credentials were sent and the result is awaited or shown.
     */
    private int STEP;
    /**
     * True when the password field masks its text; image_pwdIn toggles it.
     */
    private boolean isPassword = false;
    /**
     * One-based index of the tapped row in wifiListData, with 0 meaning nothing is picked yet;
     * tapping the first row stores 1, and tv_next2 later reads get(0).
     */
    private int wifiSelect;
    public static ArrayList<String> wifiListData = new ArrayList<String>();
    private static boolean pairSuccess = false;
    /**
     * Becomes true once success, failure or timeout arrives, which stops the WAITCONNECT polling
     * and lets login_next act on pairSuccess.
     */
    private static boolean pairResault = false;

    /**
     * Set true after init in onCreate and false in onDestroy; the static ble* entry points drop
     * their events while it is false, because the views the handler touches are bound by init.
     */
    public static boolean inEspPair = false;


    /**
     * Message ids for mHandler. The ble* methods send GETPSW, GETCONNECT, FAILED and TIMEOUT,
     * while WAITCONNECT and SUCCESS are scheduled only by the handler itself.
     */
    private static final int BLE_MSG_GETPSW = 1010;
    private static final int BLE_MSG_GETCONNECT = 1011;
    private static final int BLE_MSG_WAITCONNECT = 1012;
    private static final int BLE_MSG_SUCCESS = 1003;
    private static final int BLE_MSG_FAILED = 1004;
    private static final int BLE_MSG_TIMEOUT = 1005;

    /**
     * Runs on the main looper so the static views are updated on the UI thread whatever thread
     * calls the ble* methods; returning false lets the Handler fall through to its own empty
     * handleMessage.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int result;
                switch (msg.what) {
                    case BLE_MSG_GETPSW:
                        Log.i(ESPTag,"BLE_MSG_GETPSW");
                        current_status.setText(R.string.Login5_Title1);
                        break;
                    case BLE_MSG_GETCONNECT:
                        Log.i(ESPTag,"BLE_MSG_GETCONNECT");
                        current_status.setText(R.string.Login5_Title2);
                        // Starts the polling loop one second after the connect notice.
                        mHandler.sendEmptyMessageDelayed(BLE_MSG_WAITCONNECT,1000);
                        break;
                    case BLE_MSG_WAITCONNECT:
                        // Poll the native side until it reports success or timeout
                        Log.i(ESPTag,"BLE_MSG_WAITCONNECT + " + pairResault);
                        // Once pairResault is true, a result is already shown and the loop ends
                        // without rescheduling.
                        if(pairResault == false) {
                            // A nonzero reply to the call with 20 means success; otherwise the
                            // call with 21 decides. For example, replies 0 then 0 schedule the
                            // next WAITCONNECT in 5000 ms, and replies 0 then 1 post TIMEOUT after
                            // 100 ms.
                            result = BelnoliaGameLib.Jmsg2Cui(20,0);
                            if(result == 0) {
                                result = BelnoliaGameLib.Jmsg2Cui(21,0);
                                if(result == 0){
                                    mHandler.sendEmptyMessageDelayed(BLE_MSG_WAITCONNECT,5000);
                                    break;
                                } else {
                                    mHandler.sendEmptyMessageDelayed(BLE_MSG_TIMEOUT,100);
                                    break;
                                }

                            } else {
                                mHandler.sendEmptyMessageDelayed(BLE_MSG_SUCCESS,100);
                                break;
                            }
                        }
                        break;
                    case BLE_MSG_SUCCESS:
                        Log.i(ESPTag,"BLE_MSG_SUCCESS");
                        // Marks the result final and re-enables login_next as a return button; a
                        // click on it in STEP 3 then opens Musictsu.
                        pairSuccess = true;
                        pairResault = true;
                        current_status.setText(R.string.Login5_TitleSucc);
                        progressBar.setVisibility(View.INVISIBLE);
                        login_next.setText(R.string.Login5_Return);
                        login_next.setEnabled(true);
                        login_next.setAlpha(1.0f);
                        break;
                    case BLE_MSG_FAILED:
                        Log.i(ESPTag,"BLE_MSG_FAILED");
                        // Failure and timeout reach the same end state: pairSuccess is false, so
                        // the next login_next click returns to the network list.
                        pairSuccess = false;
                        pairResault = true;
                        current_status.setText(R.string.Login5_Failed);
                        progressBar.setVisibility(View.INVISIBLE);
                        login_next.setText(R.string.Login5_TryAgain);
                        login_next.setEnabled(true);
                        login_next.setAlpha(1.0f);
                        break;
                    case BLE_MSG_TIMEOUT:
                        Log.i(ESPTag,"BLE_MSG_TIMEOUT");
                        pairSuccess = false;
                        pairResault = true;
                        current_status.setText(R.string.Login5_TimeOut);
                        progressBar.setVisibility(View.INVISIBLE);
                        login_next.setText(R.string.Login5_TryAgain);
                        login_next.setEnabled(true);
                        login_next.setAlpha(1.0f);
                        break;
                }
                return false;
            }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChangeStyleColorUtils.setStatusColor(this);
        setContentView(R.layout.activity_wifi_login_ii);
        init();
        // Raised only after init so that events posted by the ble* methods find the views already
        // bound.
        inEspPair = true;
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
        // Clears every pending message, including a scheduled WAITCONNECT poll, so nothing reaches
        // the views after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        inEspPair = false;

    }
    /**
     * Resets the pairing flags and screen state on each creation, shows the network list, binds
     * the views the handler uses, and leaves tv_next2 disabled until a row is tapped.
     */
    private void init(){
        pairSuccess = false;
        pairResault = false;
        STEP = 1;
        wifiSelect = 0;
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);

        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);

        progressBar=findViewById(R.id.progress_bar);
        current_status = findViewById(R.id.text_status);

        login_next = findViewById(R.id.login_next);
        login_next.setEnabled(true);
        login_next.setAlpha(1.0f);

        edit_wifiName = findViewById(R.id.edit_wifiName);
        // The name field is display-only; tv_next2 fills it from the picked row.
        edit_wifiName.setEnabled(false);

        edit_wifiPwd = findViewById(R.id.edit_wifiPwd);
        image_wifiList = findViewById(R.id.image_wifiList);
        image_wifiList.setEnabled(false);
        image_pwdIn = findViewById(R.id.image_pwdIn);

        image_back1 = findViewById(R.id.image_back1);
        image_back2 = findViewById(R.id.image_back2);

        wifilistView = findViewById(R.id.wifilist);
        currentWifi = findViewById(R.id.curwifi);
        tv_next2 = findViewById(R.id.tv_next2);
        tv_next2.setAlpha(0.5f);
        tv_next2.setEnabled(false);
        tv_rescan = findViewById(R.id.tv_rescan);
        tv_rescan.setEnabled(false);
        //显示wifi列表
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,wifiListData);
        // The adapter is backed by the shared static list, so its rows are whatever wifiListData
        // holds.
        wifilistView.setAdapter(adapter);
        wifilistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored one-based so that 0 can mean no selection.
                wifiSelect = position + 1;
                tv_next2.setAlpha(1.0f);
                tv_next2.setEnabled(true);
            }
        });
        WifiUtils wifiUtils = new WifiUtils(getApplicationContext());
        // Shows the name that WifiUtils reports for the current connection.
        currentWifi.setText(wifiUtils.getCurConnectName());
        setListener();
    }

    /**
     * Wires the click handlers that move between the three STEP values.
     */
    private void setListener(){
        image_back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //回退到wifi搜索列表界面
                STEP = 1;
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
            }
        });

        image_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the whole flow by sending 0x400000 through BelnoliaGameLib.cMsg2Java
                // before closing, the same as the back key on the list screen.
                BelnoliaGameLib.cMsg2Java(0x400000);
                finish();
            }
        });
        tv_next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a click with no row picked, though tv_next2 is normally disabled
                // until then.
                if(wifiSelect == 0){
                    BelnoliaToast.makeText(espLoginActivity_ii.this,R.string.Login4_NoInput, Toast.LENGTH_LONG).show();
                } else {
                    login_next.setText(R.string.Login5_Next1);
                    login_next.setEnabled(true);
                    login_next.setAlpha(1.0f);
                    progressBar.setVisibility(View.INVISIBLE);
                    current_status.setVisibility(View.INVISIBLE);
                    // Converts the one-based selection back to a list index.
                    edit_wifiName.setText(wifiListData.get(wifiSelect - 1));
                    edit_wifiName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
                    edit_wifiPwd.setEnabled(true);
                    edit_wifiPwd.requestFocus();
                    edit_wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);//设置密码可见
                    edit_wifiPwd.setTextColor(getResources().getColor(R.color.black_semi_transparent));
                    isPassword = false;
                    image_pwdIn.setImageResource(R.drawable.wifipwd_dis);
                    // Clears any earlier result so that a new attempt starts unfinished.
                    pairResault = false;
                    STEP = 2;
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                }
            }
        });
        login_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In STEP 3 the button acts only once a result has arrived: success opens Musictsu
                // and closes this screen, while failure or timeout returns to the list for another
                // try.
                if(STEP == 3){
                    if(pairResault == true) {
                        if (pairSuccess) {
                            Intent intent = new Intent(espLoginActivity_ii.this,Musictsu.class);
                            startActivity(intent);
                            finish();
                        } else {
                            STEP = 1;
                            pairResault = false;
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.VISIBLE);
                        }
                     }
                    return;
                }
                // The password must contain at least one non-space character, but the text sent is
                // untrimmed: "  " is rejected, while " ab " goes out with its spaces.
                if ((edit_wifiPwd.getText().toString().trim().length() == 0) || (edit_wifiName.getText().length() == 0)) {
                    BelnoliaToast.makeText(espLoginActivity_ii.this,R.string.Login5_NoInput, Toast.LENGTH_LONG).show();
                } else {
                    // Hands both strings to the service object held statically by Musictsu before
                    // switching to STEP 3.
                    Musictsu.mBluetoothLeService.SetWifiNamePassword(edit_wifiName.getText().toString(),edit_wifiPwd.getText().toString());
                    STEP = 3;
                    pairResault = false;
                    current_status.setText(R.string.Login5_Title0);
                    edit_wifiPwd.setEnabled(false);
                    edit_wifiPwd.setTextColor(getResources().getColor(R.color.black_semi_transparent));
                    progressBar.setVisibility(View.VISIBLE);
                    current_status.setVisibility(View.VISIBLE);
                    // Stays disabled until SUCCESS, FAILED or TIMEOUT re-enables it.
                    login_next.setEnabled(false);
                    login_next.setAlpha(0.5f);

                }
            }
        });

        image_pwdIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap swaps between masked and visible input and sets the matching icon.
                if(isPassword){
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
     * The back key steps from password entry or pairing back to the network list, and from the
     * list leaves the flow the same way image_back2 does. The key is consumed in both cases, while
     * other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (STEP == 2 || STEP == 3){
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
                STEP = 1;
            }else {
                BelnoliaGameLib.cMsg2Java(0x400000);
                finish();
            }
            return result;
        } else
            return false;
    }

    /**
     * Each static entry point posts to mHandler only while the pairing screen exists; outside that
     * window the event is dropped.
     */
    public static void bleGetWifiPSW() {
        if(mHandler != null) {
            if(inEspPair) {
                Log.i(ESPTag, "bleGetWifiPSW");
                mHandler.sendEmptyMessage(BLE_MSG_GETPSW);
            }
        }
    }
    /**
     * Posting GETCONNECT is what starts the WAITCONNECT polling loop.
     */
    public static void bleGetWifiConnected() {
        if(mHandler != null) {
            if(inEspPair) {
                Log.i(ESPTag, "bleGetWifiConnected");
                mHandler.sendEmptyMessage(BLE_MSG_GETCONNECT);
            }
        }
    }
    /**
     * Ends the attempt as failed; the result also halts polling through pairResault.
     */
    public static void bleConnectFailed() {
        if(mHandler != null) {
            if(inEspPair) {
                Log.i(ESPTag, "bleConnectFailed");
                mHandler.sendEmptyMessage(BLE_MSG_FAILED);
            }
        }
    }
    /**
     * Ends the attempt as timed out, the same outcome the polling loop reaches when the call with
     * 21 returns nonzero.
     */
    public static void bleConnectTimeout() {
        if(mHandler != null) {
            if(inEspPair) {
                Log.i(ESPTag, "bleConnectTimeout");
                mHandler.sendEmptyMessage(BLE_MSG_TIMEOUT);
            }
        }
    }

}
