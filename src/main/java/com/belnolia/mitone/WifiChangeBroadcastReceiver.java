/*
 * Reacts to Wi-Fi connection and on/off broadcasts by passing 13 with 0 or 1 to
 * BelnoliaGameLib.Jmsg2Cui. While Musictsu.inMitoneWifiConnect is 1, each CONNECTED event compares
 * the current SSID with the first entry of espLoginActivity_ii.wifiListData. On a match it
 * requests a Wi-Fi network and binds the process to it; otherwise it asks WifiUtils to reconnect
 * to that SSID as an open network.
 */
package com.belnolia.mitone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belnolia.esp_ii.espLoginActivity_ii;

public class WifiChangeBroadcastReceiver extends BroadcastReceiver {

    public WifiChangeBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo ninfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ninfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                     //WIFI连接断开
                     BelnoliaGameLib.Jmsg2Cui(13, 0);
                }
                else if (ninfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    BelnoliaGameLib.Jmsg2Cui(13, 1);

                    // 如果WIFI切换到当前连接设备
                    if (Musictsu.inMitoneWifiConnect == 1) {
                        WifiUtils w= new WifiUtils(context);
                        WifiInfo w_info = w.getConnectedWifiInfo();
                        // getSSID returns the name wrapped in double quotes when it decodes as
                        // UTF-8, so the quotes are stripped before the case-insensitive
                        // comparison.
                        String sinfo = w_info.getSSID();
                        sinfo = sinfo.replace("\"","");
                        String s = espLoginActivity_ii.wifiListData.get(0);
                        if( sinfo.toLowerCase().equals(s.toLowerCase())){
                            // ----------// this code is used for no network can bind the mobile-----------------
                            ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            try {
                                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                                builder.addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                                NetworkRequest networkRequest = builder.build();
                                // onAvailable runs once a network with Wi-Fi transport satisfies
                                // the request.
                                mConnectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {

                                    @Override
                                    public void onAvailable(Network network) {
                                        // bindProcessToNetwork exists from API 23; older releases
                                        // use the static setProcessDefaultNetwork. Either way,
                                        // this process's new sockets go over that network.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            mConnectivityManager.bindProcessToNetwork(network);
                                        } else {
                                            ConnectivityManager.setProcessDefaultNetwork(network);
                                        }

                                        // Clearing the flag makes later CONNECTED broadcasts skip
                                        // the SSID check and binding.
                                        Musictsu.inMitoneWifiConnect = 0;
                                        BelnoliaGameLib.cMsg2Java(0x410000);
                                    }
                                });

                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        // 未连到目标WIFI时重新连接
                        else if (w != null) {
                            w.connectWifi(espLoginActivity_ii.wifiListData.get(0), "", WifiUtils.TYPE_OPEN);
                        }
                    }
                }
            }
            // A separate if rather than else-if, so both actions are tested independently.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to DISABLED, which also reports 0.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    // WIFI开关
                    if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                        BelnoliaGameLib.Jmsg2Cui(13, 0);
                    }


            }

        }
    }


}
