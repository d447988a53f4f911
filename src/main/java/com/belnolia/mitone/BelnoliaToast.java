/*
 * Shows one toast at a time. makeText cancels the previous toast it built and returns a new Toast
 * that uses the inflated custom layout, with centred text on a partly transparent background. The
 * caller must still show the returned toast.
 */
package com.belnolia.mitone;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class BelnoliaToast extends Toast {

	private static Toast s_last = null;
	
	public BelnoliaToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration){
		if(s_last != null){
			s_last.cancel();
		}
		s_last = new Toast(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.multaktoast,null);
		// Alpha runs from 0 to 255, so 100 makes the background about 39 percent opaque.
		layout.getBackground().setAlpha(100);
    	final TextView content = layout.findViewById(R.id.text0);
    	content.setText(text);
    	content.setGravity(Gravity.CENTER);
        s_last.setView(layout);
        s_last.setDuration(duration);
        return s_last;
	}

}
