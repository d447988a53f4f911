/*
 * Builds a 480×480-pixel loading popup from the layout_loading layout and lets callers change its
 * caption, show it centred over an activity and close it. InitAnimLoading creates the view, the
 * caption TextView and the window. It must therefore run before setTextShow, Show or dismiss,
 * which otherwise dereference null fields.
 */
package com.belnolia.mitone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AnimLoading
{
	public View popLoadingView;
	
	public RelativeLayout loadingLayoutRoot;
	
	public TextView textShow;
	
	public PopupWindow popupWindowLoading;
	
	public void  InitAnimLoading(Context pContext)
	{
		//窗口
		popLoadingView = View.inflate(pContext, R.layout.layout_loading, null);
		
		loadingLayoutRoot = popLoadingView.findViewById(R.id.layout_loading);
		textShow = popLoadingView.findViewById(R.id.textShow);
		// Alpha 0 makes the root fully transparent, so only its children show inside the popup.
		loadingLayoutRoot.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		popupWindowLoading = new PopupWindow(popLoadingView, 480, 480, true); 
		popupWindowLoading.setTouchable(true);
		popupWindowLoading.setBackgroundDrawable(new BitmapDrawable());
		popupWindowLoading.setOutsideTouchable(true);
		popupWindowLoading.setTouchInterceptor(new View.OnTouchListener() 
		{  
			public boolean onTouch(View v, MotionEvent event) 
			{
				return true; 
				// 这里如果返回true的话，touch事件将被拦截 
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss 
			} 
		}); 
	}
	
	public void setTextShow(String nettext)
	{
		textShow.setText(nettext);
	}

	public void Show(Activity pActivity)
	{
		// The decor view only supplies the window token; Gravity.CENTER with zero offsets centres
		// the popup.
		popupWindowLoading.showAtLocation(pActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	public void dismiss()
	{
		popupWindowLoading.dismiss();
	}

}
