package com.belnolia.mitone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * nCheckHeadPhone is 2 while a headset is plugged in, 1 after it is pulled, 0 before any news.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
	public static int nCheckHeadPhone = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			nCheckHeadPhone = intent.getIntExtra("state", 0) == 1 ? 2 : 1;
		}
	}
}
