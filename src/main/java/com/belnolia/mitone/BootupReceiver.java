/*
 * Logs the action of each received broadcast, and on boot completion logs one more line at error
 * level; it does nothing else.
 */
package com.belnolia.mitone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootupReceiver extends BroadcastReceiver
{
	//自启动
	private static final String TAG = "BootupReceiver";
	
	//开机启动广播
	private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG,"============get on receive============ "+intent.getAction());
		
		// Calling equals on the constant means a null action simply does not match.
		if(ACTION_BOOT.equals(intent.getAction()))
		{
			Log.e(TAG,"get bootup broadcast");
		}
	}
}
