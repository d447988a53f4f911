/*
 * A View with two modes: mode 1 fills the screen with the loading image and starts the startup
 * sound, and any other mode draws a message box. That box holds one or two text lines and, when
 * buttonNum is 1, a button whose taps go to a DialogButtonListener. Sizes scale a 1920×1080 design
 * by Musictsu's resolution fields. onDraw stores the button rectangle that onTouchEvent later
 * hit-tests.
 */
package com.belnolia.mitone;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class DialogButton extends View 
{
	DialogButtonListener listener;

	String dialogString = "";
	String dialogString2 = "";
	String[] buttonName = {"",""};
	static Drawable  bgobj;

	int foucsButton = 0;
	/**
	 * Only the value 1 draws the button and enables taps; mode 1 sets it to 0.
	 */
	int buttonNum = 1;

	private int drawmode = 0;

	int btnleft;
	int btnright;
	int btntop;
	int btnbuttom;

	public DialogButton(Context context, AttributeSet attrs,int mode) 
	{
		super(context, attrs);
		 drawmode = mode;

		 // Mode 1 covers the screen from the origin, one pixel short of full size. Other modes
		 // scale a 902×480 box placed at (509,350): at 1280×720, integer division gives 601×320 at
		 // (339,233).
		 if(drawmode == 1)
		 {
			// where to put the view
			setLayoutParams(new AbsoluteLayout.LayoutParams(Musictsu.t_iResolutionWidth-1, Musictsu.t_iResolutionHeight-1, 0, 0));
			// padding
			setPadding(0, 0, 0, 0);
			setBackgroundResource(R.drawable.loading);

			setFocusable(true);

			buttonNum = 0;

			Log.i("loading", "startup music");
			BelnoliaGameLib.Jmsg2Cui(12, 0);  // Play music when start 

			// Adds the startup track to the shared player, then plays the player at index 0 and
			// sets its volume to full.
			Musictsu.d_jmplayer.add(Musictsu.ASSETS_DEST + "/Resource/sound/startup.mp3");            
			Musictsu.d_jmplayer.play(0);
			Musictsu.d_jmplayer.getPlayer(0).setVolume(1.0f, 1.0f);
		 }
		 else
		 {
			// where to put the view
			setLayoutParams(new AbsoluteLayout.LayoutParams(902*Musictsu.t_iResolutionWidth/1920, 480*Musictsu.t_iResolutionHeight/1080, 509*Musictsu.t_iResolutionWidth/1920, 350*Musictsu.t_iResolutionHeight/1080));
			setBackgroundResource(R.drawable.bg_info_content);
			 
			setFocusable(true);
	
			// padding
			setPadding(0, 0, 0, 0);
		 }
	}

	public void setDialogListener(DialogButtonListener dl) 
	{
		listener = dl;
	}

	public void setDialogString(String string) 
	{
		dialogString = string;
	}

	public void setDialogButtonName(String[] name)
	{
		// Arrays of three or more names are ignored, and buttonNum is left unchanged, so the
		// button count stays as setDialogType last set it.
		if(name.length < 3)
		{
			buttonName = name;
		}
	}

	public void setDialogType(String text, String[] name)
	{
		if(name.length < 3)
		{
			dialogString = text;
			buttonName = name;
			buttonNum = name.length;
		}
	}

	public void setDialogType(String text1, String text2,String[] name)
	{
		if(name.length < 3)
		{
			dialogString = text1;
			dialogString2 = text2;
			buttonName = name;
			buttonNum = name.length;
		}
	}

	public void setDefaultFocusButton(int foucs) 
	{
		// Only the upper bound is clamped: 5 becomes 1, while a negative value passes through.
		foucsButton = Math.min(foucs, 1);
	}

	protected void onDraw(Canvas canvas)
	{
		if(drawmode == 1)
		{
			super.onDraw(canvas);
		}
		else
		{
			Paint mPaint = new Paint();
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(40*Musictsu.t_iResolutionWidth/1920);
			mPaint.setAntiAlias(true);
			mPaint.setTextAlign(Paint.Align.CENTER);
	
			// With a second string, the lines sit at design y 100 and 180; with only one, it sits
			// at 160. Only the first element of each SplitStr result (width 15) is drawn.
			if(!dialogString.equals(""))
			{
				if(!dialogString2.equals(""))
				{
					SplitStr msS = new SplitStr(dialogString,15);
					ArrayList<String> str =msS.getResult();
					canvas.drawText(str.get(0), this.getPaddingLeft()+451*Musictsu.t_iResolutionWidth/1920, this.getPaddingTop()+100*Musictsu.t_iResolutionHeight/1080, mPaint );
					SplitStr msS2 = new SplitStr(dialogString2,15);
					ArrayList<String> str2 = msS2.getResult();
					canvas.drawText(str2.get(0), this.getPaddingLeft()+451*Musictsu.t_iResolutionWidth/1920, this.getPaddingTop()+180*Musictsu.t_iResolutionHeight/1080, mPaint );
				}
				else
				{
					SplitStr msS = new SplitStr(dialogString,15);
					ArrayList<String> str = msS.getResult();
					canvas.drawText(str.get(0), this.getPaddingLeft()+451*Musictsu.t_iResolutionWidth/1920, this.getPaddingTop()+160*Musictsu.t_iResolutionHeight/1080, mPaint );
				}
			}

			if(buttonNum ==1)
			{
				btnleft = this.getPaddingLeft()+356*Musictsu.t_iResolutionWidth/1920;
				btntop = this.getPaddingTop()+235*Musictsu.t_iResolutionHeight/1080;
				btnright = btnleft+190*Musictsu.t_iResolutionWidth/1920;
				btnbuttom = btntop+90*Musictsu.t_iResolutionHeight/1080;

				Rect rectt = new Rect(btnleft, btntop, btnright, btnbuttom);
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.button_info_content_sel), null, rectt, mPaint);

				mPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(buttonName[0], this.getPaddingLeft()+451*Musictsu.t_iResolutionWidth/1920, this.getPaddingTop()+290*Musictsu.t_iResolutionHeight/1080, mPaint );
	
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			break;
	
			case MotionEvent.ACTION_UP:
	
			if(buttonNum == 1)
			{
				// The comparisons are strict, so a touch exactly on an edge misses. Before the
				// first draw the bounds are all 0, so nothing matches.
				if(event.getX() > btnleft && event.getX() < btnright && event.getY() > btntop && event.getY() < btnbuttom)
				{
					// A listener must already be set through setDialogListener; the key passed is
					// always KEYCODE_ENTER.
					listener.dialogHandle(foucsButton, KeyEvent.KEYCODE_ENTER);
				}
			}
	
			break;
		}
	
		// Every touch is consumed, including ACTION_DOWN, which keeps the gesture coming to this
		// view until ACTION_UP.
		return true;
	}
}
