/*
 * Applies the colour saved through SharedPreferencesUtils to view borders and the status bar, or
 * applies a caller's colour to a status bar or a TextView border.
 */
package com.belnolia.mitone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class ChangeStyleColorUtils {
    //设置view 的 边框颜色
    public static void setViewStrokeColor(View view, Context context){
		int xColor = SharedPreferencesUtils.getParamUserColor(context);
        // The background must be a GradientDrawable or the cast throws ClassCastException; the
        // stroke is 2 pixels wide.
        GradientDrawable myGrad = (GradientDrawable)view.getBackground();
        myGrad.setStroke(2, xColor);
        view.setBackground(myGrad);
    }
    //设置 状态颜色
    public static void setStatusColor(Activity activity){
		//设置颜色变化
		int xColor = SharedPreferencesUtils.getParamUserColor(activity);
		
        StatusBarUtils.setWindowStatusBarColor(activity, ColorUtils.toHexEncoding(xColor));//updateColor
	}
    //设置 状态颜色
    public static void setStatusColor(Activity activity, int color){
        StatusBarUtils.setWindowStatusBarColor(activity, ColorUtils.toHexEncoding(color));//updateColor
	}
    //TextView 颜色改变  xColor 为原来的颜色,在更新一下颜色
    public static void changeTextViewBgColor(TextView view, Context context , int xColor){
		// Restrokes the existing drawable in place with the given colour; the same cast rule
		// applies.
		GradientDrawable myGrad = (GradientDrawable)view.getBackground();
		myGrad.setStroke(2, xColor);
    }
}
