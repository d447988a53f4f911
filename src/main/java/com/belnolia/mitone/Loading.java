/*
 * A View drawn either as a message panel with up to three wrapped lines or as a half-screen advert
 * image. Making it visible starts a 150 ms Handler cycle that invalidates and reschedules itself
 * until the view stops being visible. BACK is forwarded to the LoadingListener.
 */
package com.belnolia.mitone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class Loading extends View
{
	public LoadingListener listener; 

	private String infoString;
	private int ResourceId;

	/**
	 * The panel is 702×480 at (609,350) on a 1920×1080 design; at 1280×720, integer division gives
	 * 468×320 at (406,233).
	 */
	public Loading(Context context, String helpstring) 
	{
		super(context);

		// where to put the view
		setLayoutParams(new AbsoluteLayout.LayoutParams(702*Musictsu.t_iResolutionWidth/1920, 480*Musictsu.t_iResolutionHeight/1080, 609*Musictsu.t_iResolutionWidth/1920, 350*Musictsu.t_iResolutionHeight/1080));
		setBackgroundResource(R.drawable.bg_info_content);
		setFocusable(true);

		// padding
		setPadding(0, 0, 0, 0);

		infoString = helpstring;
	}

	/**
	 * Occupies the centre of the screen: half its width and height, offset by a quarter on each
	 * side.
	 */
	public Loading(Context context, int bVideo) 
	{
		super(context);
		// where to put the view
		setLayoutParams(new AbsoluteLayout.LayoutParams(Musictsu.t_iResolutionWidth/2, Musictsu.t_iResolutionHeight/2,  Musictsu.t_iResolutionWidth/4, Musictsu.t_iResolutionHeight/4));

		// padding
		setPadding(0, 0, 0, 0);

		if(bVideo==0)
			setBackgroundResource(R.drawable.advert);	
		else
			setBackgroundResource(R.drawable.advert);	

		setFocusable(true);
	} 

	@Override
	public void setVisibility(int visibility) 
	{
		super.setVisibility(visibility);

		if (getVisibility() == View.VISIBLE) 
		{
			resetTimer();         
		}
	}

	public void setLoadingListener(LoadingListener hl)
	{
		listener = hl;
	}

	public void setLoadingTitle(String text)
	{
		infoString = text;
	}

	public void setLoadingResource(int resourceid)
	{
		ResourceId = resourceid;
	}

	public void setLoadingWarning(String text)
	{

	}

    protected void onDraw(Canvas canvas)
    {
        if(infoString != null)
        {
            Paint mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            // The text size is fixed at 40 pixels and is not scaled with the resolution.
            mPaint.setTextSize(40);
            mPaint.setTextAlign(Paint.Align.CENTER);

            // SplitStr wraps at width 9, and lines are centred at design x 351. Three lines start
            // at y 120 and two at 150, each 60 apart; one line draws infoString whole at 170. Any
            // other line count draws nothing.
            SplitStr msS = new SplitStr(infoString,9);
			ArrayList<String> str =msS.getResult();
			
			if(str.size() == 3)
			{
				for(int t = 0; t < 3; t++)
				{
					canvas.drawText(str.get(t), 351*Musictsu.t_iResolutionWidth/1920, 120*Musictsu.t_iResolutionWidth/1920+60*t*Musictsu.t_iResolutionWidth/1920, mPaint );
				}
			}
			else if(str.size() == 2)
			{
				for(int t = 0; t < 2; t++)
				{
					canvas.drawText(str.get(t), 351*Musictsu.t_iResolutionWidth/1920, 150*Musictsu.t_iResolutionWidth/1920+60*t*Musictsu.t_iResolutionWidth/1920, mPaint );
				}
			}
			else if(str.size() == 1)
			{
				canvas.drawText(infoString, 351*Musictsu.t_iResolutionWidth/1920, 170*Musictsu.t_iResolutionWidth/1920, mPaint );
			}

			
        }
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
			listener.loadingHandle();        
			break;
		}

		// Returns true for every key, so none reach the parent; BACK needs a listener set first.
		return true;
	}

	public void resetTimer() 
	{
		// Dropping any pending message first keeps repeated calls from starting a second loop.
		handlerTimer.removeMessages(1);
		Message message = handlerTimer.obtainMessage(1);
		handlerTimer.sendMessageDelayed(message, 150);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so
	 * invalidate runs on that thread.
	 */
	private Handler handlerTimer = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
				if (getVisibility() == View.VISIBLE) 
				{
					invalidate();
					resetTimer();   
				}
				break;
			}
		}
	};

}
