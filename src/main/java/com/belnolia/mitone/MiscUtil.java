/*
 * Static helpers for file extensions, size strings and suffix checks, direct buffers from arrays,
 * drawing icons and text onto bitmaps, measuring and truncating text, and decoding thumbnails. A
 * file thumbnail first reads only the header, then decodes a subsampled image, then rescales it
 * exactly through the Bitmap overload of getThumbImage. The default texture names are static state
 * set together by setDefaultTexForFiles.
 */
package com.belnolia.mitone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MiscUtil 
{
	// Get the file's extension without indicator, for example, "jpg", "mp4" and "avi"
	public static String getFileExtension(String filename)
	{
				// The last dot decides: "photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and no dot
				// gives "". Interning makes equal results the same instance.
				int dot = filename.lastIndexOf('.');
	        return (dot == -1)?"":filename.substring(dot+1).toLowerCase().intern();
	}
	
	static String defaultDirTex;      // Default texture for dir
	static String defaultVideoTex;    // Default texture for video file
	static String defaultAudioTex;    // Default texture for audio file
	static String defaultPictureTex;  // Default texture for picture file
	static String defaultDocTex;      // Default texture for document
	static String defaultUnknownTex;  // Default texture for unknown file types
	static String defaultNotExistTex; // Default texture if missing files or dirs
	static int defaultVideoTexID = 0;
	static int defaultAudioTexID = 0;
	static int defaultPictureTexID = 0;
	static int defaultDocTexID = 0;
	static int defaultUnknownTexID = 0;
	static int defaultNotExistTexID = 0;
	static int defaultDirTexID = 0;
	
	public static void setDefaultTexForFiles(String dirTexture, String videoTexture, String audioTexture, String pictureTexture,
			                                     String docTexture, String unknownTexture, String notexistTexture)
	{
		// Each argument must be non-null, because new String(null) throws NullPointerException.
		defaultDirTex = new String(dirTexture);
		defaultVideoTex = new String(videoTexture);
		defaultAudioTex = new String(audioTexture);
		defaultPictureTex = new String(pictureTexture);
		defaultDocTex = new String(docTexture);
		defaultUnknownTex = new String(unknownTexture);
		defaultNotExistTex = new String(notexistTexture);
	}

	
	public static FloatBuffer makeFloatBuffer(float[] rawData)
	{
		
		// The buffer is direct and in native order, so native code can read it in place, with 4
		// bytes per float. The position returns to 0 after put so that reads start at the first
		// value; the Short version works the same with 2 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(rawData.length * Float.SIZE / 8);
		
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		
		// Put data into the buffer
		fb.put(rawData);
		((Buffer) fb).position(0);
		
		return fb;
	}
	
	public static ShortBuffer makeShortBuffer(short[] rawData)
	{
		
		ByteBuffer bb = ByteBuffer.allocateDirect(rawData.length * Short.SIZE / 8);
		
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer sb = bb.asShortBuffer();
		
		// Put data into the buffer
		sb.put(rawData);
		((Buffer) sb).position(0);
		
		return sb;
	}
	
	public static void drawBitmapIcon(Bitmap bmp, Bitmap icnBmp, int x, int y)
	{
		Bitmap dstbmp = bmp;
		// Draws into bmp itself, which must be mutable or the Canvas constructor throws; x and y
		// are the icon's top-left corner.
		Canvas canvas = new Canvas(dstbmp);
		canvas.drawBitmap(icnBmp, x, y, null);
		
		return;
	}
	
	public static void drawBitmapText(Bitmap bmp, String devname, int x, int y, int fontsize, int clr, Paint.Align aln, Rect rcClip)
	{
		Bitmap dstbmp = bmp;
		Canvas canvas = new Canvas(dstbmp);
		Paint paint = new Paint();
		 paint.setColor(clr);
		 paint.setTextSize(fontsize);
		 paint.setTextAlign(aln);
		 paint.setAntiAlias(true);
		 
		 // The clip affects only this temporary canvas. x and y give the text baseline, and the
		 // alignment places the text left of, centred on or right of x.
		 if(rcClip != null)
			 canvas.clipRect(rcClip);
		 
		 canvas.drawText(devname, x, y, paint);

		return;
	}
	
	public static float getTextWidth(String text, int fontsize)
	{
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		
		return paint.measureText(text);
	}
	
	public static String breakText(String OrigTxt, int fontsize, int width)
	{
		String text = new String(OrigTxt);
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		
		// breakText counts the characters that fit in width pixels. When some are cut, one more is
		// dropped to make room for '~': if 5 of "abcdefgh" fit, the result is "abcd~".
		int len = paint.breakText(text, true, width, null);
		if(len <= 0)
			text = "";
		else if(len < OrigTxt.length())
			// Draw a '~' at the end of text 
			text = text.substring(0, len-1) + '~';
		
		return text;
	}
	
	private static String TAG = "MiscUtil";
	public static void getBitmapFileWidthHeight(String filename, int[] wh)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is allocated; wh needs at least two entries.
		options.inJustDecodeBounds = true; // only get width and height
		options.outHeight = 0;
		options.outWidth = 0;
		BitmapFactory.decodeFile(filename,options);
		wh[0] = options.outWidth;
		wh[1] = options.outHeight;
	}
	
  /** 获取缩略图 */
  public static Bitmap getThumbImage(String filename, int width, int height)
  {
  	Log.i(TAG, "--> getThumbImage(" + filename + ", " + width  + ", " + height + ")");
  	Bitmap bmp = null;
       if(true == false)
      {
      	bmp = BitmapFactory.decodeFile(filename);
      }
      else
      {
      	// Use this method can reduce the image memory cost
      	if(bmp == null)
      	{
      		int [] widthHeightSrc = new int[2];
      		MiscUtil.getBitmapFileWidthHeight(filename, widthHeightSrc);
          
      		// inSampleSize is the smaller of the two whole-number ratios. For 4000×3000 to 400×400
      		// these are 10 and 7, so it is 7, which the decoder rounds down to the power of two 4,
      		// giving about 1000×750.
      		int nw = widthHeightSrc[0] / width;
      		int ny = widthHeightSrc[1] / height;

      		BitmapFactory.Options opts = new BitmapFactory.Options();
      		opts.inSampleSize = nw > ny? ny: nw;

      		bmp = BitmapFactory.decodeFile(filename, opts);
      	}
      }
      
      
      if(bmp == null)	
      {
          Log.e(TAG, "<-- getThumbImage(" + filename + ")  null");

      	bmp = null;
      }
      else
      {
      	// The subsampled image is then scaled to exactly width×height, without keeping the aspect
      	// ratio. Scaling happens only when sizes differ, so thbmp is a new bitmap and both
      	// intermediates can be recycled; copy(..., true) makes the result mutable.
      	if(bmp.getWidth() != width || bmp.getHeight() != height)
      	{
      		Bitmap thbmp = MiscUtil.getThumbImage(bmp, width, height);
      		Bitmap cpbmp = thbmp.copy(thbmp.getConfig(), true);
      		thbmp.recycle();
      		bmp.recycle();
      		bmp = cpbmp;
      	}
      
      	if(bmp == null)	
      		Log.w(TAG, "<-- getThumbImage(" + filename + ")  Thumb null");
      	else
        		Log.i(TAG, "<-- getThumbImage(" + filename + ")  " + bmp.getWidth()  + ", " + bmp.getHeight());
      }
      
  	return bmp;
  	
  }
  
  /** 获取缩略图 */
  public static Bitmap getThumbImage(Bitmap bmp, int width,int height)
  {
  	Bitmap newBitmap = null;
  	// A null input returns null. When the size already matches, the same instance comes back, so
  	// recycling the result also recycles the input.
  	if(bmp != null)
  	{
  		//如果新的高度宽度与原先的相同
  		if(bmp.getHeight() == height && bmp.getWidth() == width)
  		{
  			newBitmap = bmp;
  		}
  		//否则就创建出一个缩放后的bitmap
  		else
  		{
  			newBitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
  		}
  	}
  	return newBitmap;
  }
  
  
  //获取文件的大小
  public static String GetFileSize(File f) 
  {
	String FileSize = "";
	
      try
      {
          FileInputStream fis = null;
          try 
          {
              fis = new FileInputStream(f);
          } 
          catch (FileNotFoundException e) 
          {
              e.printStackTrace();
              // A missing or unreadable file returns this fixed text instead of a size.
              return "Donot kown";
          }
          // The channel gives the whole byte count, past the int range that available() stops at.
          double size = fis.getChannel().size();//获取文件大小
          
          // Units step by 1024: 1536 bytes gives "1.50KB" and 3221225472 gives "3.00GB".
          // String.format uses the default locale, so the decimal separator can differ.
          if (size < 1024)
          {
		FileSize = String.format("%.2f", size) ;
		FileSize += "B";
          }
          else if (size < 1024*1024)
          {
		FileSize = String.format("%.2f", size/1024) ;
		FileSize += "KB";
          }
          else if (size < 1024*1024*1024)
          {
		FileSize = String.format("%.2f", size/1024/1024) ;
		FileSize += "MB";
          }
          else
          {
		FileSize = String.format("%.2f", size/1024/1024/1024) ;
		FileSize += "GB";
          }
          
          fis.close(); 
      } 
      catch (IOException e) 
      {
          // If reading the size throws, the method returns the empty string.
          e.printStackTrace();
      }
      
	return FileSize;
  }
    
  /** Whether the string ends, ignoring case, with one of the given endings */
  static boolean checkEndsWithInStrings(String checkItsEnd, String[] fileEndings)
  {
  	boolean aReturn = false;
  	for(String aEnd : fileEndings)
  	{
  		    // Only the checked string is lower-cased, so endings must be given in lower case to
  		    // match; an empty array gives false.
  		    if(checkItsEnd.toLowerCase().endsWith(aEnd))
  	    {
  			  aReturn = true;
  		        break;
  	    }
  	}
  
  	return aReturn;
  }
    
}
