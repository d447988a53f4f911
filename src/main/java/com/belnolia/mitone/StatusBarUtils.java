package com.belnolia.mitone;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {
	/**
	 * Colours the status bar, colour given as #RRGGBB or #AARRGGBB.
	 */
	public static void setWindowStatusBarColor(Activity activity, String color) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor(color));
	}
}
