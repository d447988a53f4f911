package com.belnolia.esp;

import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

/**
 * Runs ESP-TOUCH off the main thread: execute(ssid, bssid, password, device count as text).
 * The listener's endOpera gets "success, bssid=<bssid>, ip=<ip>" for the first board that
 * answered; error() when none did.
 */
public class EsptouchAsyncTask4 extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
    private static final String TAG = "EsptouchAsyncTask4";

    public interface OperaListener {
        void release();

        void begainOpera();

        void endOpera(String result);

        void error();
    }

    private final espLoginActivity activity;
    private OperaListener listener;
    private EsptouchTask esptouchTask;

    public EsptouchAsyncTask4(espLoginActivity activity) {
        this.activity = activity;
    }

    public void setOperaListener(OperaListener listener) {
        this.listener = listener;
    }

    public void cancelEsptouch() {
        cancel(true);
        if (esptouchTask != null) {
            esptouchTask.interrupt();
        }
    }

    @Override
    protected void onPreExecute() {
        listener.begainOpera();
    }

    @Override
    protected List<IEsptouchResult> doInBackground(byte[]... params) {
        int count = Integer.parseInt(new String(params[3]));
        esptouchTask = new EsptouchTask(params[0], params[1], params[2], activity);
        return esptouchTask.executeForResults(count);
    }

    @Override
    protected void onPostExecute(List<IEsptouchResult> results) {
        IEsptouchResult first = results.get(0);
        Log.i(TAG, "esptouch done, success " + first.isSuc());
        if (!first.isCancelled()) {
            if (first.isSuc()) {
                listener.endOpera("success, bssid=" + first.getBssid() + ", ip=" + first.getInetAddress().getHostAddress());
            } else {
                listener.error();
            }
        }
        listener.release();
    }
}
