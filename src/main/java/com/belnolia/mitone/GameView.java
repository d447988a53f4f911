package com.belnolia.mitone;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's surface: its renderer starts the engine when the surface is sized and steps it each
 * frame; keys, text and touches are queued to the engine on the GL thread.
 */
public class GameView extends GLSurfaceView {
	public static String RootPath;
	public boolean imeFlag = false;
	private GameListener listener;

	public GameView(Context context, boolean translucent, int depth, int stencil) {
		super(context);
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
		setRenderer(new GameRenderer(context));
	}

	public void SetListener(GameListener l) {
		listener = l;
	}

	public void enableSoftInput(boolean enable) {
		setFocusableInTouchMode(enable);
	}

	public void showSoftInput(int type) {
		requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, type);
	}

	public void hideSoftInput(int type) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), type);
	}

	public boolean queueKeyEvent(final int type, final int unicodeChar) {
		queueEvent(new Runnable() {
			public void run() {
				BelnoliaGameLib.queueKeyEvent(type, unicodeChar);
			}
		});
		return true;
	}

	public boolean queueIMEEvent(final String text) {
		queueEvent(new Runnable() {
			public void run() {
				BelnoliaGameLib.queueIMEEvent(text);
			}
		});
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		final float x = event.getX(index);
		final float y = event.getY(index);
		final int id = event.getPointerId(index);
		queueEvent(new Runnable() {
			public void run() {
				BelnoliaGameLib.queueMotionEvent(action, x, y, id);
			}
		});
		return true;
	}

	static class GameRenderer implements GLSurfaceView.Renderer {
		private final Context context;

		GameRenderer(Context context) {
			this.context = context;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			BelnoliaGameLib.init(w, h, RootPath, context.getExternalFilesDir(null).getAbsolutePath());
		}

		public void onDrawFrame(GL10 gl) {
			BelnoliaGameLib.step();
		}
	}
}
