/*
 * Runs the app's one full-screen activity, which connects the Android platform to a native game
 * library. onCreate reads the saved sample rate, turns the display size into landscape, and then
 * either unpacks the bundled assets or shows a loading view. It then sets up audio, USB, battery,
 * download, headset, Wi-Fi and BLE hooks and registers itself as the library's listener. The
 * library calls back through cMsg2Java and ControlUART, and both queue a Message to mHandler,
 * whose switch on msg.what runs UI work on the main thread and starts worker threads for HTTP
 * posts, uploads, DownloadManager jobs and two BLE search loops. Static fields for audio state,
 * sample rate, speaker route, BLE flags and the exit flag are shared by those threads, the timers
 * and the lifecycle callbacks. onPause tears down audio and the wake lock, and onResume rebuilds
 * them.
 */
package com.belnolia.mitone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.belnolia.BelnoliaStandard.BelnoliaStandard;
import com.belnolia.BelnoliaStandard.BelnoliaStorage;
import com.belnolia.BelnoliaStandard.BelnoliaStorageListener;
import com.belnolia.ble.BleService;
import com.belnolia.ble.MGattUpdateReceiver;
import com.belnolia.ble.MitoneBleDevice;
import com.belnolia.esp.espLoginActivity;
import com.belnolia.esp_ii.espLoginActivity_ii;
import com.zxing.encoding.EncodingHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipException;

public class Musictsu extends Activity implements GameListener,DialogButtonListener,LoadingListener,BelnoliaStorageListener
{
	/**
	 * Application context stored by onCreate; volup, voldown, SetISPK and SetOSPK read it, so
	 * those static helpers must not run before onCreate has set it.
	 */
	public static Context g_context;
	
	/**
	 * Absolute path of the app's internal files directory, set in onCreate; assets are unzipped
	 * under it and ResFinalFilePath is built from it.
	 */
	public static String ASSETS_DEST;
	/**
	 * Replaced in onCreate by versionName of the package archive and passed to the library as
	 * string slot 9; the same versionName names the resource marker file.
	 */
	public static String MusictsuVersion = "ver0.00";
	
	private static final String TAG = "J_Mitone";

	GameView mView=null;
	/**
	 * 0 or 1, the result of the last asset unpack run by AssertReleaseMaintask; it picks which
	 * result dialog text is shown.
	 */
	private static int InstallFailFlag = 0;
	private AbsoluteLayout layout;
	private DialogButton dialog;
	/**
	 * 1 while the audio track threads are set up, 0 once they are stopped; onPause, Pause and
	 * onDestroy stop only when it is 1, and onResume and Resume rebuild only when it is 0, which
	 * keeps each start paired with one stop. SetISPK and SetOSPK do nothing while it is 0.
	 */
	private static int Audio_Available = 0;
	/**
	 * Holds the last packed value handed to cMsg2Java.
	 */
	private int CurrentUART = 0x40000;
	/**
	 * Stays 1 until the unpack task has run once; later ticks of the repeating unpack timer see 0
	 * and return at once.
	 */
	private int AssertReleaseMaintimerFlag = 1;
	private String SourcePath;
	
	/**
	 * ASSETS_DEST plus "/Resource"; the unpacked assets directory is renamed to this path and the
	 * "<versionName>.txt" marker is created inside it.
	 */
	public static String ResFinalFilePath = "";
	/**
	 * Display size after onCreate has forced it into landscape; width is always at least height
	 * once that step has run.
	 */
	public static int t_iResolutionWidth = 0; 
    public static int t_iResolutionHeight = 0;
    
    /**
     * Sample rate kept in hundreds of hertz: 480 stands for 48000 and 320 for 32000, which is why
     * ChangeAudioSamplerate compares its hertz argument with LocalSampleRate*100.
     */
    public static int LocalSampleRate = 480;
    public static int LocalSampleRateOut = 480;
    public static boolean networkFlag = false;	
    /**
     * Set to true by message 187 and cleared by d_exitTimer 2000 ms later; a back key that arrives
     * while it is true finishes the activity.
     */
    public static boolean s_exitFlag = false;	// 全局变量，用于退出游戏
    
    private String apkPath="";
    private PackageInfo apkinfo=null;
    private PackageManager pm;
    /**
     * Speaker routing choice: onCreate turns the speakerphone on when it is 0 and off otherwise,
     * messages 179 and 180 set it to 0 and 1, and SetOSPK and onResume leave the speaker only when
     * it is 1 and HeadsetPlugReceiver.nCheckHeadPhone is 2.
     */
    public static int OutsideSPK = 0;
    public static int lastmidivol = 0;
    /**
     * Acquired in onCreate and again in onResume when null, then released and set to null in
     * onPause and onDestroy, so the lock is never acquired twice or released twice.
     */
    private PowerManager.WakeLock wakeLock=null;
	private String ResFilePath = "/Resource";
    
    public static int g_netOK = 0;
    public static int g_netThreadFlag = 0;
    public static int LocalMsgID = 0;
    public static String LocalMsgUrl = "";
    private SharedPreferences prefs;

    public static int DevID = 0;
    public static int CustomID = 0;    
    public static int ProductID = 0;
       
    public static String g_PhpKey = "t:";
    public static String g_Mobile = "";
    public static String g_QQ = "";    
    
    public static long g_LastUpload = 0;
    
    /**
     * Filled from the "result" extra when the activity started with REQUEST_SCAN_QRCODE returns
     * RESULT_OK.
     */
    public static String scanResult="";
    public static String g_QRCode = "";
    /**
     * Player created in onCreate; ChangeAudioSamplerate stops and removes player 0 on it before it
     * switches the rate.
     */
    public static JMediaPlayer d_jmplayer = null;
    public BroadcastReceiver m_BatteryReceiver = null;
    
    /**
     * Ids returned by DownloadManager.enqueue; completeReceiver compares each finished download's
     * id with these three to choose the follow-up, and only the latest request of each kind is
     * tracked because a new request overwrites its id.
     */
    private long bookdownloadId = 0;
    private long gradondownloadId = 0;
    private long storagedownloadId = 0;
    
    private DownloadManager downloadManager;
    private BroadcastReceiver completeReceiver=null;
    
    /**
     * Homework rows parsed by analysisHomework, or null after a failed homework request; worker
     * threads write it.
     */
    private ArrayList<HashMap<String, Object>> myHomeworkList = null;
    /**
     * Class number parsed by analysisHomework; the homework upload sends it as "classnum" and uses
     * it to recognise a successful reply.
     */
    private String myClassNumber = null;
    private String myClassName = null;
    
    /**
     * True when AssertRelease returned 1, meaning onCreate has already filled the screen with
     * either the unpack progress or a storage error.
     */
    private boolean d_inReleaseMode = false;
    
    // 连按两次退出的计时器
    private Timer d_exitTimer = new Timer();
    /**
     * First exit-reset task; message 187 cancels it and creates a new one each time, because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private TimerTask d_exitTask = new TimerTask() {
        @Override
        public void run() {
            s_exitFlag = false;
        }
    };
    
    /**
     * State of the BLE search thread started by message 48 or 56; that thread reads it in a loop
     * while the main thread sets it to BLE_STATUS_IDLE (messages 49, 51, 52, 55), which makes the
     * thread return on its next pass while Bluetooth is open.
     */
    private int BleSmartStatus;
    private int BleConnectRetry;
    /**
     * The numeric values do not follow the flow; a search runs START_SEARCH, GET_DEVICE,
     * CONNECT_DEVICE, WAIT_CONNECTED, then WAIT_END (message 48) or WAIT_NOTIFY (message 56), and
     * finishes at IDLE.
     */
    private static final int BLE_STATUS_IDLE = 106;
    private static final int BLE_STATUS_START_SEARCH = 101;
    private static final int BLE_STATUS_GET_DEVICE = 102;
    private static final int BLE_STATUS_CONNECT_DEVICE = 103;
    private static final int BLE_STATUS_WAIT_CONNECTED = 104;   
    private static final int BLE_STATUS_WAIT_END = 105;   
    private static final int BLE_STATUS_WAIT_NOTIFY = 107;  

    /**
     * Size passed to RootPath.GetResPath by AssertRelease when it looks for resource storage;
     * 280*1000 equals 280000.
     */
    private static final long ResourceSize = 280*1000;
    
    /**
     * Set to 1 by message 71 just before the device is asked to join its own Wi-Fi; this class
     * only ever sets it to 1.
     */
    public static int inMitoneWifiConnect = 0;
    
    private MitoneBleDevice currentMitoneDevice;
    /**
     * Counts message 68; messages 69 and the threshold check in 68 put it back to 0.
     */
    private int DeviceWifiConnectedFailedTimes;
    
    public static final int c_iResolutionWidth = 1920;
    public static final int c_iResolutionHeight = 1080;
    
	/**
	 * onActivityResult handles REQUEST_SCAN_QRCODE and REQUEST_CODE_APP_INSTALL;
	 * REQUEST_FINE_LOCATION is the code checkPermissions uses for its runtime permission request.
	 */
	public static final int REQUEST_CODE_APP_INSTALL = 1304;	
	public static final int REQUEST_SCAN_QRCODE = 1301;
	public static final int REQUEST_WRITE_EXTERNAL = 1302;
	public static final int REQUEST_READ_EXTERNAL = 1303;
	public static final int REQUEST_FINE_LOCATION = 1306;
	
	/**
	 * Kept so checkGps builds the GPS dialog once and shows the same instance on later calls.
	 */
	private AlertDialog alertGpsDialog;
	
	static int openapkflag = 0;

	/**
	 * Static Handler bound to the looper of the thread that first initializes the class; down
	 * posts to it so the version-file checks leave the download thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Path of the last downloaded "version.txt", remembered by down so that a later "loading2.png"
	 * download copies it to ".bak".
	 */
	private static String verfilename = "";

	public static int ApkStatus = 0;	// 1 to start, 2 to pause, 3 to stop, 4 to resume
	
	private HeadsetPlugReceiver headsetPlugReceiver;
	private WifiChangeBroadcastReceiver wifiChangeBroadcastReceiver;
	
	/**
	 * Overlay view created by message 1; message 40 makes it visible and message 41, sent 3
	 * seconds later, hides it again.
	 */
	private Loading advert;
	/**
	 * Storage helper set up at the end of onCreate and shut down in onDestroy; the
	 * BelnoliaStorageDevice* callbacks pass its device events on to the game library.
	 */
	private BelnoliaStandard belnoliaStandard;

	/**
	 * Raises the music stream by one step with the system volume UI and click sound, then reports
	 * the new level scaled to 0..127 as code 8; for level 7 of a maximum of 15, 7*127/15 gives 59
	 * after integer division.
	 */
	public static void volup() { //音量增
		AudioManager audioManager = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);		
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		int midimaxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
		int midivol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		BelnoliaGameLib.Jmsg2Cui(8, midivol * 127 / midimaxvol);
	}
	
	/**
	 * Same steps as volup but one step lower; at level 0 the library receives 0.
	 */
	public static void voldown() { //音量減
		AudioManager audioManager = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		int midimaxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
		int midivol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		BelnoliaGameLib.Jmsg2Cui(8, midivol * 127 / midimaxvol);
	}
	
	/**
	 * Finishes the activity and then kills the process, so native threads and static fields do not
	 * outlive the screen; dialogHandle calls it after any dialog button.
	 */
	@Override
	public void FinishActivity() 
	{
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Icon, label and component of one launcher activity, built by addLauncher and FindLauncher
	 * into the static lvalue list.
	 */
	public static class LauncherItem {
        Drawable icon;
        String name;
        ComponentName component;
        
        LauncherItem(Drawable d, String s, ComponentName cn) {
            icon = d;
            name = s;
            component = cn;
        }
    }
    /**
     * Replaced on every addLauncher or FindLauncher call; the index those methods return points
     * into this list, so it must be read before another search runs.
     */
    public static ArrayList<LauncherItem> lvalue;
    
    /**
     * Queries activities that match the given intent and returns the lvalue index of the last one
     * whose package equals APKName, or -1. With type 0 it adds CATEGORY_LAUNCHER to the caller's
     * own intent and uses no match flags; any other type uses MATCH_DEFAULT_ONLY. Every match
     * loads its icon and label, so the cost grows with the number of matching apps.
     */
    public static int addLauncher(Context context, Intent it,String APKName,int type){
    	lvalue = new ArrayList<LauncherItem>();
    	int GameHallTurn = -1;
		// 查询所有的启动器程序
		final PackageManager pkgMgt = context.getPackageManager();

		List<ResolveInfo> ra;
		if(type == 0) {
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			ra = pkgMgt.queryIntentActivities(it, 0);
		}
		else {
			ra = pkgMgt.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
		}

		for (int i = 0; i < ra.size(); i++) {
			ActivityInfo ai = ra.get(i).activityInfo;
			Drawable icon = ai.loadIcon(pkgMgt);
			String label = ai.loadLabel(pkgMgt).toString();
			ComponentName c = new ComponentName(
					ai.applicationInfo.packageName, ai.name);
			LauncherItem item = new LauncherItem(icon, label, c);
			lvalue.add(item);

			if (ai.applicationInfo.packageName.equals(APKName))
				GameHallTurn = i;
		}

		return GameHallTurn;
    }
    
    
    /**
     * Same search as addLauncher with type 0, but on its own ACTION_MAIN intent that carries an
     * extra keyed by APKName; returns the index in lvalue or -1.
     */
    public int FindLauncher(String APKName)
    {
    	Intent it = new Intent(Intent.ACTION_MAIN);
    	Bundle bundle = new Bundle();
   		bundle.putString(APKName, "");
   		
   		it.putExtras(bundle);
    	lvalue = new ArrayList<LauncherItem>();
		int GameHallTurn = -1;
		// 查询所有的启动器程序
		final PackageManager pkgMgt = this.getPackageManager();

		it.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ra;
		ra = pkgMgt.queryIntentActivities(it, 0);

		for (int i = 0; i < ra.size(); i++) {
			ActivityInfo ai = ra.get(i).activityInfo;
			Drawable icon = ai.loadIcon(pkgMgt);
			String label = ai.loadLabel(pkgMgt).toString();
			ComponentName c = new ComponentName(
					ai.applicationInfo.packageName, ai.name);
			LauncherItem item = new LauncherItem(icon, label, c);
			lvalue.add(item);

			if (ai.applicationInfo.packageName.equals(APKName))
				GameHallTurn = i;
		}

		return GameHallTurn;
    }
    
    /**
     * Builds an ACTION_MAIN intent carrying the extra strname=info, finds package strname through
     * addLauncher and starts that activity in a new task; when nothing matches it returns without
     * starting anything. With type 0 the context is cast to Activity and finished first, so a
     * non-Activity context must not be passed with type 0.
     */
    public static void OpenAPK(Context context,String strname,String info,int type){
    	Intent it = new Intent(Intent.ACTION_MAIN);
    	Bundle bundle = new Bundle();
   		bundle.putString(strname, info);
   		it.putExtras(bundle);
   		
    	int GameHallTurn = addLauncher(context,it,strname,type);
    	if (GameHallTurn < 0) return;
 		// Reads lvalue at the index just returned, which works only because addLauncher refilled
 		// the list in the line above.
 		it.setComponent(lvalue.get(GameHallTurn).component);
 		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		it.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
 		
 		if(type == 0) ((Activity)context).finish();
 		context.startActivity(it);
    }
    
    /**
     * Fetches url on a new thread into desFile with a 1 KB buffer, and writes the file only when
     * the response is HTTP 200; it then calls down(desFile). Network and file errors are printed
     * and swallowed, so the caller never learns the outcome.
     */
    public static void downFile(final String url, final String desFile) {// 下载文件    
        new Thread() {    
            @Override    
            public void run() {    
             try {    
              URL m_url = new URL(url);    
              HttpURLConnection urlConn = (HttpURLConnection) m_url    
                .openConnection();    
              if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {   
               File file = new File(desFile);    
               byte[] buf_read = new byte[1024];  
               InputStream buffer;
               int len_read;
               FileOutputStream fileOutputStream = new FileOutputStream(file);    
               buffer = urlConn.getInputStream();   
               // 读取网络流写入到file  
               while ((len_read = buffer.read(buf_read, 0, 1024)) > 0) {  
                fileOutputStream.write(buf_read, 0, len_read);//写入缓冲区  
               }  
               //关闭流  
               buffer.close();  
               fileOutputStream.flush();  
               if (fileOutputStream != null) {    
                fileOutputStream.close();    
               }    
              }    
              down(desFile);
             } catch (MalformedURLException e) {    
              e.printStackTrace();    
             } catch (IOException e) {    
              e.printStackTrace();    
             }    
            }    
           }.start();    
    }  
    
	/**
	 * Returns true only when both files are readable and their first lines match after one
	 * character is dropped from the start of each; for example "av1" and "bv1" both leave "v1" and
	 * compare equal. Only that first line is compared. Two empty files compare as the same, and
	 * any IOException gives false.
	 */
	static boolean FileCompare(String filenname1, String filename2) {		
		boolean same = false;
		
		File f1 = new File(filenname1);
		File f2 = new File(filename2);
		
	    if(f1.canRead() && f2.canRead()) {
	    	try{
	    		FileReader fileReader1 = new FileReader(f1);
	    		FileReader fileReader2 = new FileReader(f2);
	    		BufferedReader reader1 = new BufferedReader(fileReader1);
	    		BufferedReader reader2 = new BufferedReader(fileReader2);
	    		
	    		// 跳过首字符
	    		reader2.read();
	    		reader1.read();
	    		String s1 = reader1.readLine();	    		
	    		String s2 = reader2.readLine();
	    		
	    		if (!Objects.equals(s1, s2)) {	// an empty file reads null
	    			fileReader2.close();
	    			fileReader1.close();
	    			reader2.close();
	    			reader1.close();
	    			same = false;
	    		}
	    		else {
	    			fileReader2.close();
	    			fileReader1.close();
	    			reader2.close();
	    			reader1.close();
	    			same = true;
	    		}
	    	}
	    	catch (IOException e){
	    			same = false;
	    	}
	    }
	    else {
	    	same = false;
	    }
		return same;
	}
		    
	/**
	 * Copies the file byte for byte through a 1444-byte buffer and overwrites newPath; a missing
	 * source does nothing. Any exception is printed and swallowed, so callers cannot tell whether
	 * the copy happened.
	 */
	public static void  copyFile(String oldPath, String newPath) { 
	       try { 
	           int  byteread = 0; 
	           File oldfile = new  File(oldPath); 
	           if  (oldfile.exists()) {  //文件存在时 
	               InputStream inStream = new  FileInputStream(oldPath); //读入原文件 
	               FileOutputStream fs = new  FileOutputStream(newPath); 
	               byte [] buffer =  new  byte [ 1444 ]; 
	               while  ( (byteread = inStream.read(buffer)) != - 1 ) { 
	                   fs.write(buffer,  0 , byteread); 
	               } 
	               inStream.close(); 
	               fs.close();
	           } 
	       } 
	       catch  (Exception e) { 
	           System.out.println( "复制单个文件操作出错" ); 
	           e.printStackTrace(); 
	       } 
	   } 

	/**
	 * Posts the follow-up to the static handler: for a path containing "version.txt" it remembers
	 * the path and compares it with its ".bak" copy, and for "loading2.png" it copies the
	 * remembered version file to ".bak". version.txt must therefore be downloaded before
	 * loading2.png; any other name does nothing.
	 */
	static void down(final String desFile) {    
		handler.post(new Runnable() {    
			@Override    
			public void run() {
				if(desFile.contains("version.txt")) {
					verfilename = desFile;
					FileCompare(desFile, desFile + ".bak");
				}
				else if(desFile.contains("loading2.png")) {
					copyFile(verfilename, verfilename + ".bak");
				}
			}    
		});    
	}  
	
	/**
	 * Synchronized because worker threads from messages 19 and 20 both call it. The class number
	 * and name are taken from the top-level keys and kept from before when parsing fails; the
	 * library homework list is always cleared, then one entry per row of the "detail" array is
	 * added with id, title, timelimit and done (key indices 2, 1, 3, 4), and the list is sorted.
	 */
	private synchronized void analysisHomework(String result)
	{
		JsonRead myJson = new JsonRead();
		String homeworkkey[] = {"classnum", "classname", "teachername", "detail"};

		String[] homeworkvalue = myJson.getJSON(result, homeworkkey);
		
		if (homeworkvalue != null) {
			myClassNumber = homeworkvalue[0];
			myClassName = homeworkvalue[1];
		}
		
		BelnoliaGameLib.HomeworkInit();
		
		String homeworkkey2[] = {"date", "title", "id", "timelimit", "done"};
		
		myHomeworkList = myJson.getJSONArray(result, homeworkkey2, "detail");
		if (myHomeworkList != null) {
			for (int i = 0; i < myHomeworkList.size(); i++) {
				BelnoliaGameLib.HomeworkAdd(
						(String) myHomeworkList.get(i).get(homeworkkey2[2]),
						(String) myHomeworkList.get(i).get(homeworkkey2[1]),
						(String) myHomeworkList.get(i).get(homeworkkey2[3]),
						(String) myHomeworkList.get(i).get(homeworkkey2[4])); 
			}
		}
		BelnoliaGameLib.HomeworkSort();
	}

	/**
	 * Always clears the library's locked-book list first, then adds each parsed string with its
	 * array index; a reply that does not parse leaves the list empty.
	 */
	private void analysisLockedBooks(String result) {
		JsonRead myJson = new JsonRead();
		String[] books = myJson.getJSON(result);
		BelnoliaGameLib.LockedBooksInit();
		if (books != null) {
			for (int j = 0; j < books.length; j++) {
				BelnoliaGameLib.LockedBooksAdd(j, books[j]);
			}
		}
	}
	
	/**
	 * Passes each parsed book to the library one by one; unlike analysisLockedBooks it clears
	 * nothing first.
	 */
	private void analysisUnlockedBooks(String result) {
		JsonRead myJson = new JsonRead();
		String[] books = myJson.getJSON(result);
		if (books != null) {
			for (int j = 0; j < books.length; j++) {
				BelnoliaGameLib.UnlockedBooks(books[j]);
			}
		}
	}
	
	/**
	 * Startup order: the context, permissions and sample rate come first, then screen size,
	 * version and the resource decision, then wake lock and audio, and last the receivers and BLE
	 * service.
	 */
	@Override
	protected void onCreate(Bundle icicle) 
	{	
		String model=Build.MODEL;
		
		// Set first because static helpers and later steps of onCreate read g_context.
		g_context = getApplicationContext();

        ASSETS_DEST=g_context.getFilesDir().getAbsolutePath();     	

		// Both calls only start a permission request or show a dialog; neither waits for the user,
		// so onCreate carries on before any answer arrives.
		checkPermissions();
		checkGps(this);
		Log.i(TAG, "modle : "+model);
		Log.i(TAG, "device : "+Build.DEVICE);		
			
		// Maps the saved value to the internal rate: "48000" gives 480, "32000" gives 320, and any
		// other stored value falls back to 480; code 7 gets 0 for 48 kHz and 1 for 32 kHz to
		// match.
		String CurSampleRate = SharedPreferencesUtils.getParamUserMessage(this, "mSampleRate");
		if (CurSampleRate.equals("48000")) {
			LocalSampleRate = 480;
			LocalSampleRateOut = 480;
			Log.i(TAG, "device get samplerate 48K");
			BelnoliaGameLib.Jmsg2Cui(7, 0);
		}
		else if (CurSampleRate.equals("32000")){
			LocalSampleRate = 320;
			LocalSampleRateOut = 320;
			Log.i(TAG, "device get samplerate 32K");
			BelnoliaGameLib.Jmsg2Cui(7, 1);
		}
		else{
			LocalSampleRate = 480;
			LocalSampleRateOut = 480;
			Log.i(TAG, "device get samplerate none, set to 48K");
			BelnoliaGameLib.Jmsg2Cui(7, 0);
		}


		// Turns the size into landscape: a portrait size is swapped, so 1080x1920 becomes
		// 1920x1080, except two sizes that get fixed values, 768x976 becoming 1024x720 and
		// 800x1232 becoming 1280x752.
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		t_iResolutionWidth = display.getWidth();
		t_iResolutionHeight = display.getHeight();
		if (t_iResolutionWidth < t_iResolutionHeight) {
			if (t_iResolutionWidth == 768 && t_iResolutionHeight == 976) {
				t_iResolutionWidth = 1024;
				t_iResolutionHeight = 720;
			} else if (t_iResolutionWidth == 800 && t_iResolutionHeight == 1232) {
				t_iResolutionWidth = 1280;
				t_iResolutionHeight = 752;
			} else {
				int tmp_width = t_iResolutionWidth;
				t_iResolutionWidth = t_iResolutionHeight;
				t_iResolutionHeight = tmp_width;
			}
		}
		
		// A width-to-height ratio above 1.56 sends code 9 with 1; 1920/1080 gives about 1.78 and
		// sends it, while 1024/768 gives about 1.33 and sends nothing.
		float screenRatio = (float)t_iResolutionWidth/(float)t_iResolutionHeight;
		if (screenRatio > 1.56f) {
			BelnoliaGameLib.Jmsg2Cui(9, 1);
		}
		
		//Version
		apkPath = getPackageCodePath();
		pm = this.getPackageManager();
		apkinfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		MusictsuVersion = apkinfo.versionName;   
		Log.i(TAG, "musictsu version : "+MusictsuVersion);   
		BelnoliaGameLib.setGLString(9, MusictsuVersion);
		ResFinalFilePath=ASSETS_DEST + ResFilePath;	
		// Hands this activity to the library as its listener, the route by which cMsg2Java,
		// ControlUART and FinishActivity are reached.
		BelnoliaGameLib.myListener = this; 
		
		Audio_Available = 0;
		
		// Any update APK left in the external files directory from an earlier run is deleted on
		// every start.
		MUtils.deleteFile(g_context.getExternalFilesDir(null) + "/musictsu_update.apk");
				
    	d_inReleaseMode = false;
	    // AssertRelease returns 1 when it has already put its own screen up (unpacking or a
	    // storage error). Otherwise this branch looks up the resource root and shows either a
	    // "resources missing" dialog, whose button ends the app, or the loading view, and then
	    // starts isLoading_timer.
	    if(AssertRelease() == 1)
	    	d_inReleaseMode = true;
	    else {
	    	d_inReleaseMode = false;
	    	GameView.RootPath = RootPath.GetPath();
	    	if(GameView.RootPath == null) {
	  	    	layout = new AbsoluteLayout(this);
	  	    	dialog = new DialogButton(this,null,0);
	  			dialog.setDialogListener(this);
	  			layout.addView(dialog);
	  			dialog.setVisibility(AbsoluteLayout.INVISIBLE);
	  			dialogInit(0, "资源文件不存在", "确定");
	  			dialogShow();
	  			setContentView(layout);
	  			layout.setFocusable(true);		  			
	    	}
	    	else {
	  	    	layout = new AbsoluteLayout(this);
	  	    	
	  			loading = new Loading(this, "Loading...");
	  			loading.setLoadingListener(this);
	  			layout.addView(loading);
	  			loading.setVisibility(AbsoluteLayout.VISIBLE);
	  			
	  			dialog = new DialogButton(this,null,0);
	  			dialog.setDialogListener(this);
	  			layout.addView(dialog);
	  			dialog.setVisibility(AbsoluteLayout.INVISIBLE);
	  			
	  			setContentView(layout);
	  			layout.setFocusable(true);
	  			
	  			// The task runs once after 300 ms, because it cancels its own timer; it sends
	  			// message 1, which builds the game view.
	  			isLoading_timer.schedule(isLoading_task, 300, 300);
	    	}
	    }
	    
	    // The flags keep the screen fully on and switch it on when the lock is taken;
	    // ON_AFTER_RELEASE keeps it lit a little longer after release.
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock =  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				Musictsu.class.getName());
		wakeLock.acquire();
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMicrophoneMute(false);
		if(OutsideSPK == 0) {
			audioManager.setSpeakerphoneOn(true);	
		}
		else {
			audioManager.setSpeakerphoneOn(false);	
		}
		// getOutputLatency is not in the public AudioManager API, so it is found by reflection; on
		// any failure the library gets 40 as code 25.
		int AudioOutputLatency;
		try {
			Method m = audioManager.getClass().getMethod("getOutputLatency", int.class);
			AudioOutputLatency = (Integer) (m.invoke(audioManager, AudioManager.STREAM_MUSIC));
			Log.i(TAG, "get audio latency " + AudioOutputLatency);
			BelnoliaGameLib.Jmsg2Cui(25, AudioOutputLatency);
		} catch (Exception e) {
			BelnoliaGameLib.Jmsg2Cui(25, 40);		// default 40ms
			e.printStackTrace();
		}
	    // Sends the starting volume with the same 0..127 scaling as volup.
	    int midivol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    int midimaxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    BelnoliaGameLib.Jmsg2Cui(8, midivol * 127 / midimaxvol);
		
		registerHeadsetPlugReceiver();

	    super.onCreate(icicle);
	    // The MIDI type starts at 0 and is replaced by the HID device type only when a matching
	    // USB device is found and initialises.
	    BelnoliaGameLib.setMidi(0);
	    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
	    UsbDevice usbDevice = BelnoliaHID.detectBelnoliaHIDDev(usbManager);
	    if (usbDevice != null && BelnoliaHID.initBelnoliaHIDDev(usbManager, usbDevice)) {
	    	BelnoliaGameLib.setMidi(BelnoliaHID.getDeviceType());
	    }
	    BelnoliaGameLib.setBT(0);		// 默认BT is OFF
	    
	    // Initialize homework
	    BelnoliaGameLib.HomeworkInit();
	    // Initialize locked books
	    BelnoliaGameLib.LockedBooksInit();
	    
	    // The audio thread and environment are set up before Audio_Available becomes 1, so onPause
	    // and Pause know there is something to stop.
	    BelnoliaGameLib.InitAudioTrackThread();

	    BelnoliaGameLib.setEnv(LocalSampleRate, BelnoliaGameLib.monoFlag, BelnoliaGameLib.g_bufferSizeOutBytes, BelnoliaGameLib.g_bufferSizeInBytes, LocalSampleRateOut);
	    
	    Audio_Available = 1;
	    
	    // 检查当前的Android版本
		int sysVersion=Integer.parseInt(Build.VERSION.SDK);  
		Log.i(TAG, "APILEVEL : "+sysVersion);
		
	    if(sysVersion >= 19) {
	    	// Android 4.4以上以后的版本
	    	BelnoliaGameLib.setGLString(6, "1");
	    }
	    else {
	    	// Android 4.4以下的版本
	    	BelnoliaGameLib.setGLString(6, "0");
	    }
		
	    // Created and registered only once. Registering for the sticky ACTION_BATTERY_CHANGED
	    // delivers the current state at once.
	    if(m_BatteryReceiver == null) {
		    m_BatteryReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                String action = intent.getAction();
	                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	                    // The low-battery test uses integers, level*10 < scale*3: level 29 of 100
	                    // gives 290 < 300 and warns, level 30 gives 300 and does not; a charging
	                    // status suppresses the toast.
	                    int level = intent.getIntExtra("level", 0);
	                    int scale = intent.getIntExtra("scale", 100);
	                    // 取得電量狀態
	                    int status = intent.getIntExtra("status",
	                            BatteryManager.BATTERY_STATUS_UNKNOWN);
	                    // 如果剩餘電量低於30%且沒有在充電，就予以提醒
	                    if ((level * 10) < (scale * 3)
	                            && status != BatteryManager.BATTERY_STATUS_CHARGING) {
	    
	    					String hint = "电量有点低了，休息一会儿，充个电吧~";
	    					
	    			    	BelnoliaToast.makeText(Musictsu.this, hint, Toast.LENGTH_LONG).show();
	                    }
	                }
	            }
	        };
	        this.registerReceiver(m_BatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    }
	    // 获取本地信息
	    prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
	    // Only "msgID" is read from the package-named preferences, with 0 when it is absent.
	    LocalMsgID = prefs.getInt("msgID", 0);
	    // String slots 7 and 8 receive the app's external files directory and the external storage
	    // root.
	    BelnoliaGameLib.setGLString(7, g_context.getExternalFilesDir(null).getAbsolutePath());
	    BelnoliaGameLib.setGLString(8, Environment.getExternalStorageDirectory().getAbsolutePath());
	    
	    downloadManager =(DownloadManager) g_context.getSystemService(Context.DOWNLOAD_SERVICE);
	    
	    // Matches a finished download id with the three stored ids. A book sets slot 11 back to
	    // "0" (message 33 set it to "1"). Gardon copies its .bak to .bin, sets slot 21 to "1" and
	    // queues message 31, so the pet download is always followed by the storage download.
	    // Storage copies its file and sets slot 21 to "2".
	    if(completeReceiver == null) {
	    	completeReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String action = intent.getAction();
		            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		                long completeDownloadId =
		                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		                if (completeDownloadId == bookdownloadId) {
		                   Log.i(TAG, "download book file success " + bookdownloadId);
		                   BelnoliaGameLib.setGLString(11, "0");
	                    } else if (completeDownloadId == gradondownloadId) {
	                       Log.i(TAG, "download gradon file success " + gradondownloadId);
	                       copyFile( g_context.getExternalFilesDir(null).getAbsolutePath() +"/Gardon.bak", g_context.getExternalFilesDir(null).getAbsolutePath() +"/Gardon.bin");
	                        BelnoliaGameLib.setGLString(21, "1");	// 1:Gardon, 2:Storage
	                        ControlUART(31, 0);
	                    } else if (completeDownloadId == storagedownloadId) {
	                       Log.i(TAG, "download storage file success " + storagedownloadId);
	                       copyFile( g_context.getExternalFilesDir(null).getAbsolutePath() +"/Storage.bak", g_context.getExternalFilesDir(null).getAbsolutePath() +"/Storage.bin");
	                        BelnoliaGameLib.setGLString(21, "2");
	                    }
		                
		             }
	        
		        }
		    };	
		    registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));	    
	    }
	    
	    // Binds the BLE service and registers the GATT and Wi-Fi receivers; mBluetoothLeService
	    // stays null until onServiceConnected, so a BLE message that arrives earlier throws inside
	    // handleMessage's catch.
	    registerBleReceiver();
	    registerWifiChangeReceiver();
	    d_jmplayer = new JMediaPlayer();
	    belnoliaStandard = new BelnoliaStandard(BelnoliaStandard.Platforms[0], 0, BelnoliaStandard.StorageDetectNormal);
	    belnoliaStandard.BelnoliaStandardInit2(this, 0);
	    
	    // Starts the Wi-Fi failure count at zero for this activity instance.
	    DeviceWifiConnectedFailedTimes = 0;
	}

	/**
	 * Handles keys only once mView exists; otherwise it returns false and the system handles them.
	 * Delete is queued as 8 and a digit as its text, e.g. KEYCODE_5 minus KEYCODE_0 gives "5".
	 * Enter is queued and hides an open soft keyboard but still returns false. Back goes to the
	 * game while the exit flag is off, or while code 4 returns 0; code 4 is only queried when the
	 * flag is on. With the flag on and code 4 nonzero, Back finishes. Volume keys are consumed so
	 * the system does not change the volume a second time.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if(mView != null) {
        	if(KeyEvent.KEYCODE_DEL == keyCode) {
        		handled = mView.queueKeyEvent(8, 0);
        	}
        	else if (KeyEvent.KEYCODE_0<= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            	String num = String.format("%d",keyCode-KeyEvent.KEYCODE_0);
                handled = mView.queueIMEEvent(num);        		
        	}
        	else if (KeyEvent.KEYCODE_ENTER== keyCode ) {
                mView.queueKeyEvent(KeyEvent.KEYCODE_ENTER, 0);
                if(mView.imeFlag) {
                	mView.hideSoftInput(0);
                	mView.imeFlag = false;
                }        		
        	}			
        	else if (KeyEvent.KEYCODE_BACK== keyCode && (s_exitFlag == false || (BelnoliaGameLib.Jmsg2Cui(4, 0) == 0))) {
                handled = mView.queueKeyEvent(KeyEvent.KEYCODE_BACK, 0);
        	}
        	else if (KeyEvent.KEYCODE_BACK== keyCode && s_exitFlag == true) {
                finish();
                handled = true;
        	}
        	else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode)
        	{
        		// 音量增
        		volup();
        		handled = true;
        	}
        	else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
        	{
        		// 音量減
        		voldown();
        		handled = true;
        	}
		}
		return handled;
	}
				
	@Override
	protected void onStart() {
		ApkStatus = 1;
		super.onStart();
	}

	/**
	 * Sends codes 12 and 0 with 0 (onResume sends 1), hides the game view, stops the record and
	 * track threads only if they run, switches the speakerphone off and releases the wake lock.
	 */
	@Override
	protected void onPause() {
		ApkStatus = 2;
		Log.i(TAG, "musictsu pause");
		BelnoliaGameLib.Jmsg2Cui(12, 0);
		BelnoliaGameLib.Jmsg2Cui(0, 0);
		super.onPause();
		if(mView != null) {
			mView.setVisibility(View.INVISIBLE);
		}
		if(Audio_Available == 1) {
			BelnoliaGameLib.StopAudioRecordThread();
			BelnoliaGameLib.StopAudioTrackThread();
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMicrophoneMute(false);			
			audioManager.setSpeakerphoneOn(false);
			Audio_Available = 0;
		}
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;	
		}
    }
	
	@Override
	protected void onStop() {
		ApkStatus = 3;
		super.onStop();
	}
	
    /**
     * Rebuilds audio only when onPause or Pause stopped it, and leaves the speaker only when
     * HeadsetPlugReceiver.nCheckHeadPhone is 2 and OutsideSPK is 1. It then sends codes 12 and 0
     * with 1, shows the view and takes the wake lock again if it was released.
     */
    @Override
    protected void onResume() {
    	ApkStatus = 4;
    	Log.i(TAG, "musictsu resume");
    	if(Audio_Available == 0) {
    		// 播放音乐用
    		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);			
    		audioManager.setMicrophoneMute(false);	
    		if(HeadsetPlugReceiver.nCheckHeadPhone == 2 && OutsideSPK == 1) {
    			audioManager.setSpeakerphoneOn(false);
    		}
    		else {
    			audioManager.setSpeakerphoneOn(true);
    		}	
    		
    		BelnoliaGameLib.InitAudioTrack();
    		BelnoliaGameLib.setEnv(LocalSampleRate, BelnoliaGameLib.monoFlag, BelnoliaGameLib.g_bufferSizeOutBytes, BelnoliaGameLib.g_bufferSizeInBytes, LocalSampleRateOut);
    		Audio_Available = 1;
    	}
    	super.onResume();
		BelnoliaGameLib.Jmsg2Cui(12, 1);
		BelnoliaGameLib.Jmsg2Cui(0, 1);
		if(mView != null) {
			mView.setVisibility(View.VISIBLE);
		}
		// 已持有的唤醒锁不再重复申请
		if(wakeLock == null) {
		    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock =  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					Musictsu.class.getName());
			wakeLock.acquire();
		}
		
		// Picks the greeting by hour: 0-3 and 18-23 get the evening text, 4-10 morning, 11-13 noon
		// and 14-17 afternoon; hour 13, for example, gets noon. Every branch sets a text, so the
		// toast is always shown.
		Calendar cal = Calendar.getInstance();
		int h  = cal.get(Calendar.HOUR_OF_DAY);
		String hint = "";
		if (h < 4) {
			hint = "晚上好，一天愉快，欢迎使用<陪练精灵>！";
		}
		else if (h < 11) {
			hint = "早上好，一天愉快，欢迎使用<陪练精灵>！";
		}
		else if (h < 14) {
			hint = "中午好，一天愉快，欢迎使用<陪练精灵>！";
		}
		else if (h < 18) {
			hint = "下午好，一天愉快，欢迎使用<陪练精灵>！";
		}
		else {
			hint = "晚上好，一天愉快，欢迎使用<陪练精灵>！";
		}

    	if (!hint.equals("")) {
    		BelnoliaToast.makeText(this, hint, Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

		Log.i(TAG, "musictsu onConfigurationChanged screenDP [ "+newConfig.screenHeightDp+", "+newConfig.screenWidthDp+"]");
		Log.i(TAG, "musictsu onConfigurationChanged String [ "+newConfig.toString());
		super.onConfigurationChanged(newConfig);
    }

	/**
	 * Undoes the receiver, BLE and storage setup, frees the USB HID device if one is connected,
	 * stops audio if it runs, and kills the process last, so no native thread or static field
	 * survives the activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(headsetPlugReceiver);
		unregisterReceiver(wifiChangeBroadcastReceiver);
		unRegisterBleReceiver();
		belnoliaStandard.BelnoliaStandardUnInit();
		if (BelnoliaHID.isConnected()) {
			BelnoliaHID.freeBelnoliaHIDDev((UsbManager) getSystemService(Context.USB_SERVICE));
		}
		super.onDestroy();
		BelnoliaGameLib.exit();
		if(layout != null) {
			layout.removeAllViews();
			layout = null;
		}
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;	
		}
		if(Audio_Available == 1) {
			BelnoliaGameLib.StopAudioRecordThread();
			BelnoliaGameLib.StopAudioTrackThread();
			Audio_Available = 0;
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Unpacks n: bits 16-23 become msg.what and the low 16 bits become arg1, and bits above 23 are
	 * dropped. For example 0x0B0001 gives what 11 and arg1 1, and the initial CurrentUART value
	 * 0x40000 would give what 4 and arg1 0. Posting to mHandler lets any thread call this while
	 * the work runs on the main thread.
	 */
	@Override
	public void cMsg2Java(int n) 
	{
		try 
		{
			CurrentUART = n;
			Message msg = new Message();
			
			// 取高低byte
			msg.what = (n & 0xff0000) >> 16;
			msg.arg1 = n & 0xffff;
			mHandler.sendMessage(msg);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same hand-off as cMsg2Java with no packing; this class also uses it to chain steps, e.g.
	 * 0x1b is 27, 0x1c is 28, 0x1d is 29, 0x1e is 30, and 0xaa is 170, the hint toast.
	 */
	@Override
	public void ControlUART(int cmd, int para) {
		try 
		{
			Message msg = new Message();
			
			msg.what = cmd;
			msg.arg1 = para;
			mHandler.sendMessage(msg);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Created as a field while the activity is being constructed, so it runs on the main looper.
	 * The whole switch sits in one try, so any exception, such as a null BLE service or view, is
	 * printed and that message is dropped.
	 */
	private Handler mHandler=new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// This local hides the static field of the same name and starts false for each
			// message, so case 190 always reports the state it has just checked.
			boolean networkFlag = false;
			
			try {
			switch (msg.what) 
			{
			// Replaces the loading screen with the game view, a hidden overlay, a visible type-1
			// dialog and a dismissed spinner, then starts polling the game status every 300 ms.
			// Only isLoading_task sends this; a second run would throw when the same TimerTask is
			// scheduled again.
			case 1:
				layout = new AbsoluteLayout(Musictsu.this);
				mView = new GameView(Musictsu.this, true, 8, 8);
				mView.setFocusable(true);		
				mView.SetListener(Musictsu.this);
				mView.enableSoftInput(true);	
				layout.addView(mView);	
				
				advert = new Loading(Musictsu.this, 0);
				advert.setVisibility(AbsoluteLayout.INVISIBLE);	
				layout.addView(advert);							
				
				dialog = new DialogButton(Musictsu.this,null,1);
				dialog.setDialogListener(Musictsu.this);
				layout.addView(dialog);
				dialog.setVisibility(AbsoluteLayout.VISIBLE);
				
				aloading = new AnimLoading();
				aloading.InitAnimLoading(Musictsu.this);
				aloading.dismiss();
				setContentView(layout);
				layout.setFocusable(true);		
		  		layout.requestFocus();
				
				// isRunning_task cancels this timer once code 3 reports 1.
				isRunning_timer.schedule(isRunning_task, 300, 300);	// start check game status
				break;
			// Shows the soft keyboard only when it is not already shown; Enter in onKeyDown hides
			// it and clears imeFlag.
			case 10:
				if(mView.imeFlag == false) {
					mView.showSoftInput(msg.arg1);	
					mView.imeFlag = true;
				}
				break;
			// Opens the library's URL in the com.android.browser activity; arg1 0 and 1 take the
			// same steps, and if that activity is not installed the exception is caught below.
			case 11:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				String url = BelnoliaGameLib.getUrl();
				switch (msg.arg1)
				{
				case 0:
					Uri CONTENT_URI_BROWSERS = Uri.parse(url);
					intent.setData(CONTENT_URI_BROWSERS);
					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					Musictsu.this.startActivity(intent);
					break;

				case 1:
					CONTENT_URI_BROWSERS = Uri.parse(url);
					intent.setData(CONTENT_URI_BROWSERS);
					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					Musictsu.this.startActivity(intent);
					break;
				}
				break;
			case 12: 	// 检查WIFI 状态
				Musictsu.this.CheckWifiStatus();
				break;
				
			// Posts the device MAC from slot 11, today's date as yyyy-MM-dd and an MD5 of date+MAC
			// as the signature. A reply of "1" sets slot 12 to "1"; any other reply or a failed
			// request sets "0".
			case 17: 	// 签到信息上传
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String devicemac =  BelnoliaGameLib.getGLString(11) ;
				        String dateoftoday = dateformate.format(date) ;		        
				        		
		                String m_Url = "http://api.vendor.example/wechat/index.php?m=Main&a=Signin";
		                
		                String[] key = new String[]{"devmac", "date", "signature"};
				
		                String[] value  = new String[]{devicemac, dateoftoday, MD5.md5string(dateoftoday + devicemac)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
				
		                if (res == 1 && webContent!=null && webContent.length()>0){
			  	          
						if (webContent.equals("1")) {
							BelnoliaGameLib.setGLString(12,"1");	
						}
						else if (webContent.equals("2")) {
							BelnoliaGameLib.setGLString(12,"0");
						}
						else {
							BelnoliaGameLib.setGLString(12,"0");
						}	
		                }
		                else
		                    BelnoliaGameLib.setGLString(12,"0");

		            }  
		        }).start();  				
				break;
				
			// arg1 is copied to a final local before the thread starts because the anonymous class
			// needs a final value. playinfo is slot 15 joined with "-" and that index, and the
			// signature hashes date+MAC+time+score. The reply is not used.
			case 18: 	// 弹奏日志上传
				final int recordindex = msg.arg1;
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String devicemac =  BelnoliaGameLib.getGLString(11) ;
				        String dateoftoday = dateformate.format(date) ;
				        String playtime =  BelnoliaGameLib.getGLString(13) ;
				        String playscore =  BelnoliaGameLib.getGLString(14) ;
				        String playinfo =  BelnoliaGameLib.getGLString(15) + "-" + recordindex ;
				        String bookname =  BelnoliaGameLib.getGLString(16) ;
				        String chaptername =  BelnoliaGameLib.getGLString(17) ;
				        try {
	                        // URL-encodes the names and swaps "+" for "%20", so "Book One" is sent
	                        // as "Book%20One".
	                        bookname = URLEncoder.encode(bookname, "UTF-8");
	                        bookname = bookname.replaceAll("\\+", "%20");
	                        chaptername = URLEncoder.encode(chaptername, "UTF-8");
	                        chaptername = chaptername.replaceAll("\\+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
		        		
		                String m_Url = "http://api.vendor.example/wechat/index.php?m=Main&a=UploadDiary";
		                
		                String[] key = new String[]{"devmac", "playtime", "playscore", "bookname", "chaptername", "playinfo", "date", "signature"};
				
		                String[] value  = new String[]{devicemac, playtime, playscore, bookname, chaptername, playinfo, dateoftoday, MD5.md5string(dateoftoday + devicemac + playtime + playscore)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
				
		                if (res == 1 && webContent!=null){
		                	webContent.length();
		                }

		            }  
		        }).start();  				
				break;				
				
			// A reply of length 2 or less, such as "[]" or "{}", counts as no homework and only
			// clears myHomeworkList; a longer reply rebuilds the library's homework list through
			// analysisHomework.
			case 19: // 作业信息请求
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String devicemac =  BelnoliaGameLib.getGLString(11) ;
				        String dateoftoday = dateformate.format(date) ;		        
				        		
		                String m_Url = "http://api.vendor.example/wechat/index.php?m=Main&a=GetMyWork";
		                
		                String[] key = new String[]{"devmac", "date", "signature"};
				
		                String[] value  = new String[]{devicemac, dateoftoday, MD5.md5string(dateoftoday + devicemac)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
						
		                if (res == 1 && webContent!=null && webContent.length()>2){
				  	          
							analysisHomework(webContent);
							
		                } else {
		                	myHomeworkList = null;
		                }
		            }  
		        }).start();  	
				
				break;
				
			// Shows the spinner and sets slot 14 to "0" while uploading; slot 14 goes back to "1"
			// at the end whether the upload worked or not, with a toast on failure. The spinner
			// stays until message 21 arrives.
			case 20: // 作业信息上传
				aloading.Show(Musictsu.this);
				BelnoliaGameLib.setGLString(14, "0");		// 正在上传中，状态0
				
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
				        String devicemac =  BelnoliaGameLib.getGLString(11) ;
		            	String filePath = BelnoliaGameLib.getGLString(18);
		            	String homeworkID = BelnoliaGameLib.getGLString(19);
		                File uploadFile = new File(filePath);
		                String ret = null;
		                if(devicemac == null)
		                    Log.i(TAG, "upload record faild, becase of none mac");
		                else if(!uploadFile.exists() || !uploadFile.isFile()) {
		                	Log.i(TAG, "upload record faild, becase of file err! " + filePath);
		                }
		                else {
		                	// Only the name sent to the server changes from ".rec" to ".mp3"; the
		                	// file content is uploaded unchanged.
		                	String fileName = uploadFile.getName().replace(".rec", ".mp3");
		                	ret = UploadRecFile(devicemac, fileName, uploadFile, myClassNumber, homeworkID);
		                }
					    
		                if (ret == null) {
							BelnoliaGameLib.setGLString(14, "1");		// 上传完成！
							runOnUiThread(new Runnable() {
								public void run() {
									BelnoliaToast.makeText(Musictsu.this, "上传失败，请重试", Toast.LENGTH_LONG).show();
								}
							});
		                } else {
							// A successful upload reply carries the updated homework, so it is
							// parsed like the reply to message 19.
							analysisHomework(ret);
			            	BelnoliaGameLib.setGLString(14, "1");		// 上传完成！

		                }
		            }
			    }).start();
				break;
				
			case 21: // 关闭转圈
				aloading.dismiss();
				break;
				
			// The request is signed with the date alone, because it carries no device MAC.
			case 22: // 已锁定曲目请求
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String dateoftoday = dateformate.format(date) ;		        
				        		
		                String m_Url = "https://api.vendor.example/wechat/index.php?m=Main&a=GetAllBook";
		                
		                String[] key = new String[]{"date", "signature"};
				
		                String[] value  = new String[]{dateoftoday, MD5.md5string(dateoftoday)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
	
		                if (res == 1 && webContent!=null && webContent.length()>2){
				  	          
							analysisLockedBooks(webContent);
		                }
		            } 
		        }).start();  	
				
				break;
				
			// Signed with date+MAC; a reply of 2 characters or fewer leaves the library's unlocked
			// books unchanged.
			case 23: // 已解锁曲目请求
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String dateoftoday = dateformate.format(date) ;
				        String devicemac = BelnoliaGameLib.getGLString(11) ;
				        		
		                String m_Url = "https://api.vendor.example/wechat/index.php?m=Main&a=GetUnlockBook";
		                
		                String[] key = new String[]{"devmac","date", "signature"};
				
		                String[] value  = new String[]{devicemac, dateoftoday, MD5.md5string(dateoftoday+devicemac)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
	
		                if (res == 1 && webContent!=null && webContent.length()>2){
				  	          
							analysisUnlockedBooks(webContent);
		                }
		            } 
		        }).start();  	
				
				break;				
				
			case 24: // 云端服务转圈
				aloading.Show(Musictsu.this);				
				break;
				
			// A reply of "1" sets slot 13 to "1" and queues message 27, the user sync; anything
			// else sets "0" and the chain stops.
			case 25: // 本机是否已绑定，获取积分
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                
				        Date date = new Date() ;
				        DateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA) ;
				        String dateoftoday = dateformate.format(date) ;	
				        String devicemac = BelnoliaGameLib.getGLString(11) ;
				        		
		                String m_Url = "http://api.vendor.example/wechat/index.php?m=Main&a=Checkbinding";
		                
		                String[] key = new String[]{"devmac", "date", "signature"};
				
		                String[] value  = new String[]{devicemac,dateoftoday, MD5.md5string(dateoftoday + devicemac)};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
		  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
				
		                if (res == 1 && webContent!=null && webContent.length()>0){
							if (webContent.equals("1")){
							   BelnoliaGameLib.setGLString(13,"1");
							   ControlUART(0x1b, 0);	// 已绑定，执行下一步
							}
							else
							   BelnoliaGameLib.setGLString(13,"0");
		                }
		                else{
						   BelnoliaGameLib.setGLString(13,"0");
		                }
		            }  
		        }).start();  				
				break;
				
			// Copies the record file to the same path plus ".mp3" and offers that copy to share
			// targets as "application/audio" through a file Uri; a failing chooser is caught here.
			case 26: // 分享录音文件
				String recPath = BelnoliaGameLib.getGLString(18);
				String tmppcmfilename = recPath + ".mp3";
				copyFile(recPath, tmppcmfilename);
		        File f = new File(tmppcmfilename);
		        Intent intentshare = new Intent();
		        intentshare.setAction(Intent.ACTION_SEND);
		        intentshare.addCategory(Intent.CATEGORY_DEFAULT);
		        
		        // The Uri points at the ".mp3" copy, not at the original record file.
		        Uri uri = Uri.fromFile(f);
		        Log.i(TAG, "share record file " + recPath);
		        intentshare.putExtra(Intent.EXTRA_STREAM, uri);
		        intentshare.setType("application/audio");
		        
		        try {
		            startActivity(Intent.createChooser(intentshare, "分享到"));
		        }
		        catch (Exception e) {
		            e.printStackTrace();
		        }
		        
		        break;
		        
			// Posts the user fields from slots 20-24 and 11. A reply of "1" queues 28 (file
			// upload, which then queues 30); "2" does nothing; any other reply is parsed as JSON
			// into slots 16-20 as name, coins, petlevel, petExperience and signins (key indices 1,
			// 3, 4, 5, 0), and then queues 29, which downloads the pet and then the storage file.
			case 27: // 用户信息同步
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		                		            	
			        	String nickname = BelnoliaGameLib.getGLString(20);
			        	String petname = " " ;
			        	String coins = BelnoliaGameLib.getGLString(21);   
			        	String signins = BelnoliaGameLib.getGLString(22);        
				        String devicemac = BelnoliaGameLib.getGLString(11);
				        String petlevel = BelnoliaGameLib.getGLString(23);
				        String petExperience = BelnoliaGameLib.getGLString(24);				        		
		                String m_Url = "https://api.vendor.example/wechat/index.php?m=Main&a=UpdateUserInfo";
		                
		                String[] key = new String[]{"name", "pet", "coins", "signins","devmac","petlevel","petExperience"};
				
		                String[] value  = new String[]{nickname, petname, coins, signins,devicemac,petlevel,petExperience};
		                
				
		                HttpPostRequest postMobile = new HttpPostRequest();
	  	          
		                int res =  postMobile.requestHttp(m_Url, key, value);
		                String webContent = postMobile.getWebContext();
				
		                if (res == 1 && webContent!=null && webContent.length()>0){
							if (webContent.equals("1")){
								ControlUART(0x1c, 0);	// 上传成功，成长日志进行一次文件上传至服务器
							}
							else if (webContent.equals("2")){
							    Log.i(TAG, "same data on website, no need do anything");
							}
							else
							{ 
								// 存在数据，则更新本地数据
								JsonRead userJson = new JsonRead();
								String userkey[] = {"signins", "name", "pet", "coins", "petlevel","petExperience"};

								String[] uservalue = userJson.getJSON(webContent, userkey);
								// Returning from run ends the worker thread, so a reply that does
								// not parse updates nothing and queues no download.
								if (uservalue == null) return;
								
								BelnoliaGameLib.setGLString(16, uservalue[1]);	// 昵称
								BelnoliaGameLib.setGLString(17, uservalue[3]);	// 金币
								BelnoliaGameLib.setGLString(18, uservalue[4]);	// 等级
								BelnoliaGameLib.setGLString(19, uservalue[5]);	// 成长值 petExperience
								BelnoliaGameLib.setGLString(20, uservalue[0]);	// 签到次数
								
								ControlUART(0x1d, 0);	// 更新数据后，执行宠物下载，个人照片下载
							}
		                }
					        
		            }  
		        }).start();  				
				break;
				
			// Uploads the file named in slot 26 and then always queues 0x1e (message 30), even
			// when the upload was skipped.
			case 28:	// 成长日志中的文件上传
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
				        String devicemac = BelnoliaGameLib.getGLString(11) ;	
				        String filePath = BelnoliaGameLib.getGLString(26);
		                File uploadFile = new File(filePath);
		                if(devicemac == null)
		                    Log.i(TAG, "upload upload faild, becase of none mac");
		                else if(!uploadFile.exists() || !uploadFile.isFile()) {
		                	Log.i(TAG, "upload upload faild, becase of file err! " + filePath);
		                }
		                else {
		                    String fileName = uploadFile.getName();
		                	UploadUserFile(devicemac, fileName, uploadFile);
		                }
		                ControlUART(0x1e, 0);
		            }
			    }).start();
				break;
			// Downloads this device's Gardon.bin into the external files root as Gardon.bak;
			// completeReceiver copies it to Gardon.bin when it finishes.
			case 29: // 下载宠物
				String webUrl = "https://api.vendor.example/1504/Uploads/"+ BelnoliaGameLib.getGLString(11) + "/Gardon.bin";
				gradondownloadId = downloadUserFile(webUrl, "Gardon.bak",g_context.getExternalFilesDir(null).getAbsolutePath());
				Log.i(TAG, "download gardon id  " + gradondownloadId);
				break;
				
			// Uploads the file named in slot 25 with no follow-up message.
			case 30: // 上传用户文件
			    new Thread(new Runnable(){  
		            @Override  
		            public void run() {
				        String devicemac = BelnoliaGameLib.getGLString(11) ;	
				        String filePath = BelnoliaGameLib.getGLString(25);
		                File uploadFile = new File(filePath);
		                if(devicemac == null)
		                    Log.i(TAG, "upload upload faild, becase of none mac");
		                else if(!uploadFile.exists() || !uploadFile.isFile()) {
		                	Log.i(TAG, "upload upload faild, becase of file err! " + filePath);
		                }
		                else {
		                    String fileName = uploadFile.getName();
		                	UploadUserFile(devicemac, fileName, uploadFile);
		                }
		            }
			    }).start();
				break;
				
			// Same flow as message 29 for Storage.bin; completion copies Storage.bak to
			// Storage.bin and sets slot 21 to "2".
			case 31: // 下载小房子
				String userUrl = "https://api.vendor.example/1504/Uploads/"+ BelnoliaGameLib.getGLString(11) + "/Storage.bin";
				storagedownloadId = downloadUserFile(userUrl, "Storage.bak",g_context.getExternalFilesDir(null).getAbsolutePath());
				Log.i(TAG, "download storage id  " + storagedownloadId);
				break;
				
			// Encodes the book name from slot 12 and turns "+" into "%20", so spaces survive in
			// the URL path; the file goes to the external "cloud" folder under the same name.
			case 33: // 下载课件
				final String bookname = BelnoliaGameLib.getGLString(12);
				String bookUrl = "http://api.vendor.example/1504/mitonebook/mu/"+ URLEncoder.encode(bookname, "UTF-8");
				bookUrl = bookUrl.replaceAll("\\+", "%20");
				bookdownloadId = downloadBookFile(bookUrl, bookname,g_context.getExternalFilesDir(null) + "/cloud");
				// Slot 11 stays "1" until completeReceiver sees this download id finish and sets
				// it to "0".
				BelnoliaGameLib.setGLString(11, "1");
				Log.i(TAG, "download book id  " + bookdownloadId);
				break;
			// Reads the progress of the latest book download only, since bookdownloadId holds just
			// the last one.
			case 34: // 查询曲目下载状态下载
		        Cursor cursor = null;
		        DownloadManager.Query query = new DownloadManager.Query().setFilterById(bookdownloadId);    
		        
		        try {
			        cursor = downloadManager.query(query);
		
			        if ( cursor!=null && cursor.moveToFirst()) { 
				        //已经下载的字节数
				        int bytes_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				        //总需下载的字节数
				        int bytes_total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				        // Integer percentage: 512000 of 2048000 bytes gives 25; an unknown or zero
				        // total gives 0 instead of dividing by zero.
				        int dl_progress = bytes_total > 0 ? bytes_downloaded*100/bytes_total : 0;
				        Log.i(TAG, "download file progress  " + dl_progress);
				        BelnoliaGameLib.setGLString(10, String.format("%d", dl_progress));
			        }
		        } finally {
		            if(cursor != null) {
		            	cursor.close();
		            }
		        }
		        
		        break;
		        
			// Deletes the local copy named in slot 12 and removes the latest book download from
			// DownloadManager.
			case 35: // 移除已下载的文件
				MUtils.deleteFile(g_context.getExternalFilesDir(null) + "/cloud/" + BelnoliaGameLib.getGLString(12));
				downloadManager.remove(bookdownloadId);
				Log.i(TAG, "remove download book " + bookdownloadId);
				break;
									
			// Shows the toast and the overlay, then a worker sleeps 3000 ms and sends message 41
			// to hide the overlay again.
			case 40: // 连接钢琴提示
				BelnoliaToast.makeText(Musictsu.this, "请连接拾音设备！", Toast.LENGTH_LONG).show();
				advert.setVisibility(AbsoluteLayout.VISIBLE);		// Show
				new Thread(new Runnable(){  
		            @Override  
		            public void run() {
		            	try {
		                    Thread.sleep(3000);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                } 
		                Message msg = new Message();
		    			msg.what = 41;
		    			mHandler.sendMessage(msg);
		            }} ).start();
				break;
			case 41: // 隐藏提示
				advert.setVisibility(AbsoluteLayout.INVISIBLE);		// InVisible
				break;
				
            // Starts only when idle, so a repeated 48 during a search does nothing. The thread
            // polls every 300 ms: it searches, waits for a device (100 polls, about 30 s, then
            // searches again), connects, waits for the three GATT flags (30 polls, about 9 s, then
            // closes and searches again), sends the library's auth data, and waits for code 16 to
            // turn nonzero. It then sends the first command, stores the address in slot 15 and
            // exits. WAIT_END has no timeout.
            case 48: // ble check devices
                if(BleSmartStatus == BLE_STATUS_IDLE) {
                    mBluetoothLeService.openBluetooth();
                    mBluetoothLeService.setCheckRssi(-100);      // 重新设置连接门槛
                    BleSmartStatus = BLE_STATUS_START_SEARCH;
                    new Thread(){
                        @Override
                        public void run(){
                            super.run();
                            int TimesToFindDevice = 0;    
                            // The loop also ends when mBluetoothLeService becomes null, which
                            // unRegisterBleReceiver and onServiceDisconnected cause; while
                            // Bluetooth is not open it only sleeps.
                            while(mBluetoothLeService != null) {
                                if(mBluetoothLeService.BluetoothIsOpened()) { 
                                    if(BleSmartStatus == BLE_STATUS_START_SEARCH) {
                                        Log.i(TAG, "ble start to search device ");
                                        try {
                                            mBluetoothLeService.SearchMitoneDevice();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        BleSmartStatus = BLE_STATUS_GET_DEVICE;
                                        TimesToFindDevice = 0; 
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_GET_DEVICE) {
                                        if(mBluetoothLeService.getMitoneDevicesList().size() > 0) {
                                            // Takes the first device in the service's list and
                                            // stops the search.
                                            currentMitoneDevice = mBluetoothLeService.getMitoneDevicesList().get(0); 
                                            mBluetoothLeService.StopSearchMitoneDevice();
                                            BleSmartStatus = BLE_STATUS_CONNECT_DEVICE;
                                        	TimesToFindDevice = 0; 
                                            Log.i(TAG, "get ble device " + currentMitoneDevice.name + " - " + currentMitoneDevice.address);
                                        }
                                        TimesToFindDevice++;
                                        if(TimesToFindDevice > 100) {
                                        	// 30秒后重新搜索设备
                                            Log.i(TAG, "no mitone device research ");
                                            mBluetoothLeService.StopSearchMitoneDevice();
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                        }                                        
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_CONNECT_DEVICE) {
                                        if(mBluetoothLeService.connect(currentMitoneDevice.address)) {
                                            BleSmartStatus = BLE_STATUS_WAIT_CONNECTED;
                                            TimesToFindDevice = 0; 								
                                        }
                                        else {
                                        	// 连接不成功，重新搜索设备
                                            Log.i(TAG, "can not connect to " + currentMitoneDevice.address + ", research");
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                        }
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_WAIT_CONNECTED) {
                                        // These flags are set by the GATT callback in
                                        // registerBleReceiver: connected on callback 1, discovered
                                        // on 3 and available on 4.
                                        if(isConnectedBleGatt == true && FLAG_DISCOVERED == true && FLAG_AVAILABLE == true) {
                                            Log.i(TAG, "ble set auth check ");
                                            BelnoliaGameLib.Jmsg2Cui(18, 0);
                                            byte[] authdata = BelnoliaGameLib.GetDeviceAuth();
                                            BleService.setDeviceAuth(authdata);
                                            BleSmartStatus = BLE_STATUS_WAIT_END;
                                            TimesToFindDevice = 0; 
                                        }
                                       	TimesToFindDevice++;
                                        if(TimesToFindDevice > 30) {    
                                            Log.i(TAG, "ble gatt not ready retry ");
                                            mBluetoothLeService.close();
                                        	// 等待蓝牙连接匹配成功超时，重新搜索设备
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                        }
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_WAIT_END) {
                                        // Code 16 is polled on every pass until it returns
                                        // nonzero.
                                        int nChkResult = BelnoliaGameLib.Jmsg2Cui(16, 0);		// 查询数据校验结果
                                        if(nChkResult != 0) {
                                            mBluetoothLeService.setDeviceFirstCmd();		// 开机信息
                                            BelnoliaGameLib.setGLString(15, currentMitoneDevice.address);
                                        	BleSmartStatus = BLE_STATUS_IDLE;
                                        	Log.i(TAG, "find bt device , go out of the thread ");
                                        	return;
                                        }
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_IDLE) {
                                        Log.i(TAG, "check idle, go out of the thread ");
                                        return;
                                    }
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
				}
				break;
			// Setting IDLE makes a running search thread return on its next pass while Bluetooth
			// is open; the service closes Bluetooth and code 19 is sent.
			case 49: // ble close
				BleSmartStatus = BLE_STATUS_IDLE;
				mBluetoothLeService.closeBluetooth();
				BelnoliaGameLib.Jmsg2Cui(19, 0);
				break;
				
			// Messages 50-55 pass straight to the service; 51, 52 and 55 also set IDLE first so a
			// running search loop ends, and 55 sends code 27 as well.
			case 50: // send to device connected set
				mBluetoothLeService.setDeviceConnected();
				break;
			case 51: // send disconnect to idle 
				BleSmartStatus = BLE_STATUS_IDLE;
				mBluetoothLeService.setBleMode(BleService.BLE_ESP_MODE);
				break;	
			case 52: // send disconnect to idle 
				BleSmartStatus = BLE_STATUS_IDLE;
				mBluetoothLeService.setBleMode(BleService.BLE_JIELI_MODE);
				break;					
			case 53: // device check self on going
				mBluetoothLeService.setDeviceCheckSlef();
				break;	
			case 54: // software send mac to device
				mBluetoothLeService.setDeviceMac();
				break;	
			case 55: // switch to wifi request mode
				BleSmartStatus = BLE_STATUS_IDLE;
				BelnoliaGameLib.Jmsg2Cui(27, 0);
				mBluetoothLeService.setBleMode(BleService.BLE_ESP_II_MODE);
				break;
				
			// The same state machine as message 48 with 100 ms polls, so 300 polls is again about
			// 30 s. It has no auth step: once the GATT flags are set it asks the device for its
			// Wi-Fi list and ends on the next pass. Progress is reported through ControlUART(0xaa,
			// 88 or 89), which case 170 shows as the not-found and retrying hints.
			case 56: // ble smart search wifi
                if (BleSmartStatus == BLE_STATUS_IDLE) 
                {
                    mBluetoothLeService.openBluetooth();
                    mBluetoothLeService.setCheckRssi(-100);      // 重新设置连接门槛
                    BleSmartStatus = BLE_STATUS_START_SEARCH;
                    new Thread(new Runnable() {
                        @Override
                        public void run(){
                            int TimesToFindDevice = 0;  
                            Log.i(TAG, "ble start to process ");
                            while(mBluetoothLeService != null) {
                                if(mBluetoothLeService.BluetoothIsOpened()) {   // 蓝牙已经打开了
                                    if(BleSmartStatus == BLE_STATUS_START_SEARCH) {
                                        Log.i(TAG, "ble start to search device ");
                                        try {
                                            mBluetoothLeService.SearchMitoneDevice();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        BleSmartStatus = BLE_STATUS_GET_DEVICE;
                                        TimesToFindDevice = 0; 
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_GET_DEVICE) {
                                        if(mBluetoothLeService.getMitoneDevicesList().size() > 0) {  // 已经获取到设备
                                            currentMitoneDevice = mBluetoothLeService.getMitoneDevicesList().get(0);
                                            mBluetoothLeService.StopSearchMitoneDevice();
                                            BleSmartStatus = BLE_STATUS_CONNECT_DEVICE;
                                            TimesToFindDevice = 0; 
                                            Log.i(TAG, "get ble device " + currentMitoneDevice.name + " - " + currentMitoneDevice.address);
                                        }
                                        TimesToFindDevice++;
                                        if(TimesToFindDevice > 300) {  // 30秒还没有搜到设备，重新搜索
                                            Log.i(TAG, "no mitone device research ");
                                            mBluetoothLeService.StopSearchMitoneDevice();
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                            ControlUART(0xaa, 88);	// 未找到设备
                                        }                                        
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_CONNECT_DEVICE) {
                                        if(mBluetoothLeService.connect(currentMitoneDevice.address)) {
                                        	// 开始连接设备
                                            BleSmartStatus = BLE_STATUS_WAIT_CONNECTED;
                                            TimesToFindDevice = 0; 	// 连接等待时间
                                        }
                                        else {
                                        	// 连接失败，重新搜索设备
                                            Log.i(TAG, "can not connect to " + currentMitoneDevice.address + ", research");
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                            ControlUART(0xaa, 89);	// 连接设备失败，正在重试！
                                        }
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_WAIT_CONNECTED) {
                                        if(isConnectedBleGatt == true && FLAG_DISCOVERED == true && FLAG_AVAILABLE == true) {
                                        	// 已经连接
                                            mBluetoothLeService.searchWifiList();		// 搜索WIFI
                                            BleSmartStatus = BLE_STATUS_WAIT_NOTIFY;
                                            TimesToFindDevice = 0; 
                                        }
                                        TimesToFindDevice++;
                                        if(TimesToFindDevice > 300) {    // 已等待30秒
                                            Log.i(TAG, "ble gatt not ready retry ");
                                        	// 断开重连
                                            mBluetoothLeService.close();
                                            BleSmartStatus = BLE_STATUS_START_SEARCH;
                                        	// 等待蓝牙连接匹配成功超时，重新搜索设备
                                            ControlUART(0xaa, 89);	// 连接设备失败，正在重试！
                                        }
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_WAIT_NOTIFY) {
                                    	// 等待结束
                                        BleSmartStatus = BLE_STATUS_IDLE;
                                        Log.i(TAG, "check idle, go out of the thread ");
                                        return;
                                    }
                                    else if(BleSmartStatus == BLE_STATUS_IDLE) {
                                    	// 等待结束
                                        Log.i(TAG, "check idle, go out of the thread ");
                                        return;
                                    }
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } 
                        }).start();
                }
                break;

            // Messages 64-71 forward single commands to the BLE service; 71 also marks
            // inMitoneWifiConnect.
            case 64: // 搜索WIFI
                mBluetoothLeService.searchWifiList();                           
                break;
            case 65: // 用WIFI名字连接WIFI
                mBluetoothLeService.connectLastWifi();                          
                break;
                
            case 66: // 设备开始录音
                mBluetoothLeService.startRecord();  
                break;
            case 67: // 设备停止录音
                mBluetoothLeService.stopRecord();  
                break;
             
            // With a threshold of 1, every failure acts at once; the count goes back to 0 first,
            // so each later failure is handled on its own.
            case 68: // 网络连接失败
            	DeviceWifiConnectedFailedTimes++;
            	Log.i(TAG, "esp connect failed " + DeviceWifiConnectedFailedTimes);
            	if(DeviceWifiConnectedFailedTimes >= 1) {	// 失败1次就尝试配网；配网过程中则通知超时
            		DeviceWifiConnectedFailedTimes = 0;
            		if(espLoginActivity_ii.inEspPair == true) {
            			espLoginActivity_ii.bleConnectTimeout();
            		}
            		else {
            			startEspIIActivity();
            		}
            	}
                break;
                
            case 69: // 网络重连成功，恢复配网标志
            	Log.i(TAG, "reset esp connect failed times ");
            	DeviceWifiConnectedFailedTimes = 0;
                break;                 

            case 70: // 获取延时
                mBluetoothLeService.getDeltaTime();
                break;
                
            case 71: // 连接MITONE WIFI
        		inMitoneWifiConnect = 1;
        		mBluetoothLeService.connectMitoneWifi();
                break;
                
			// Maps arg1 to a fixed toast text; codes with no case leave the text empty and show
			// nothing. The BLE threads reach this case through ControlUART(0xaa, ...).
			case 170: // 提示信息
				String hint = "";
				switch (msg.arg1) {
				case 1:
					hint = "金币不足, 购买失败!";
					break;
					
				case 2:
					hint = "购买量超过限制，购买后总量限制到99件!";
					break;
					
				case 3:
					hint = "购买成功!";
					break;
					
				case 4:
					hint = "录音已经保存!";
					break;
					
				case 5:
					hint = "按播放键开始回放!";
					break;
					
				case 6:
					hint = "直接按播放按键，重新开始!";
					break;
					
				case 7:
					hint = "自动录音已经打开！";
					break;
					
				case 8:
					hint = "自动录音 处于关闭状态！";
					break;
					
				case 9:
					hint = "开始录音！";
					break;

				case 10:
					hint = "按播放键，开始回放录音！";
					break;
					
				case 11:
					hint = "歌曲开始下载！";
					break;	
					
				case 12:
					hint = "歌曲下载完成！";
					break;
					
				case 13:
					hint = "温馨提示：上下滑动浏览曲谱，录音开关在设置里！";
					break;
					
				case 14:
					hint = "录音回放！";
					break;
					
				case 15:
					hint = "没有搜索到合适的曲目，请输入曲目名或作曲家名的关键字！";
					break;
					
				case 16:
					hint = "上下滑动书橱，选择更多课程！";
					break;
					
				case 17:
					hint = "已经恢复到出厂状态！";
					break;
					
				case 18:
					hint = "！！！请注意， 连续按5次，恢复到出厂状态，所有用户数据将被清除！！！";
					break;
					
				case 19:
					hint = "录音读取失败！";
					break;
					
				case 20:
					hint = "跟音模式下，请按顺序弹奏，弹奏正确后才能到下一组音！";
					break;
					
				case 21:
					hint = "密码不正确！";
					break;		
					
				case 22:
					hint = "两个新密码不同！";
					break;						
					
				case 23:
					hint = "密码设置成功！";
					break;
					
				case 24:
					hint = "密码取消成功！";
					break;
					
				case 25:
					hint = "使用外置麦克风！";
					break;
					
				case 26:
					hint = "使用MITONE内置麦克风！";
					break;
					
				case 27:
					hint = "可以在成长日志中欣赏刚才的弹奏！";
					break;		
					
				case 28:
					hint = "练习模式，对弹奏的音高和节奏判断较轻松。";
					break;
				
				case 29:
					hint = "考级模式，对弹奏的音高和节奏判断较严格。";
					break;

				case 30:
					hint = "自动录音模式打开，不间断弹奏将会自动录音，并自动保存到成长日志中记录。";
					break;		
					
				case 31:
					hint = "网络已连接！";
					break;	
					
				case 32:
					hint = "退出陪练精灵后在平板设置中设置WIFI网络！";
					break;	
					
				case 33:
					hint = "上下滑动日历，选择更多历史记录！";
					break;	
					
				case 34:
					hint = "你的日历目前没有任何弹奏记录！";
					break;		
					
				case 35:
					hint = "本日无弹奏记录！";
					break;	
					
				case 36:
					hint = "未连接电子琴";
					break;					

				case 37:
					hint = "请到设置页面后，再插拔拾音夹，以便陪练精灵正确识别麦克输入方式！";
					break;					
					
				case 38:
					hint = "您可以插拔拾音夹，看“麦克状态”确认拾音夹是否正确连接。";
					break;		
					
				case 39:
					hint = "早上好，一天愉快，欢迎使用<陪练精灵>！";
					break;					

				case 40:
					hint = "中午好，一天愉快，欢迎使用<陪练精灵>！";
					break;	
				
				case 41:
					hint = "下午好，一天愉快，欢迎使用<陪练精灵>！";
					break;		
					
				case 42:
					hint = "晚上好，一天愉快，欢迎使用<陪练精灵>！";
					break;					
					
				case 43:
					hint = "往左滑动“速度”键，可快速切换到练习速度";
					break;		
					
				case 44:
					hint = "往左滑动“模式”键，可快速切换“左、右、合手”";
					break;	

				case 45:
					hint = "往左滑动“重复”键，可以快速设定或取消“重复”";
					break;		
					
				case 46:
					hint = "速度已调回到原速";
					break;	
					
				case 47:
					hint = "速度已调到原速的85%";
					break;	

				case 48:
					hint = "速度已调到原速的70%";
					break;
					
				case 49:
					hint = "本曲录音超过300首，请删除部分本曲录音后，方可录音！";
					break;
					
				case 50:
					hint = "改变预备小节，取消录音！";
					break;
					
				case 51:
					hint = "改变模式，取消录音！";
					break;
					
				case 52:
					hint = "输入字符超过宽度！";
					break;

				case 53:
					hint = "请连接电子琴实现判音，录音，和回放！钢琴版练琴达人请访问网页！";
					break;
					
				case 54:
					hint = "未连接网络，请连接网络后再试";
					break;
					
				case 55:
					hint = "课件下载后，请重启陪练精灵";
					break;
					
				case 56:
					hint = "你弹得太好了，建议把评分模式调到“专业/考级”模式";
					break;
					
				case 57:
					hint = "加油！加油！";
					break;

				case 58:
					hint = "弹得不错！注意节奏再稳定点！";
					break;
				
				case 59:
					hint = "音准弹得很好！再注意一下节奏就完美了！";
					break;		
					
				case 60:
					hint = "注意漏音，加油！弹的地方节奏还不错哦！";
					break;		
					
				case 61:
					hint = "弹得不错！节奏也很好！";
					break;		
					
				case 62:
					hint = "弹得太好了！音准节奏都不错！";
					break;																

				case 63:
					hint = "跟音位置，快速跳转！";
					break;		
					
				case 64:
					hint = "弹奏位置，快速跳转！";
					break;	
					
				case 65:
					hint = "开始位置超出AB范围，自动取消重复！";
					break;	
					
				case 66:
					hint = "重新开始，跟上节奏，加油！";
					break;		
					
				case 67:
					hint = "往左滑动此按键，可快速切换曲谱前进模式";
					break;		
		
				case 68:
					hint = "恭喜你了，分段练习完成，奖励50个金币！";
					break;			
									
				case 69:
					hint = "本小节通过了，恭喜！";
					break;
					
				case 70:
					hint = "本小节一次性通过，奖励5个金币！";
					break;	
					
				case 71:
					hint = "不输入昵称，将进入试用模式，不保存任何用户信息和录音!";
					break;

				case 72:
					hint = "请购买 MITONE无线拾音器！";
					break;

				case 73:
					hint = "请联系示例厂商购买 “陪练精灵”产品获取更多功能";
					break;						
									
				case 74:
					hint = "点击右上方(?)可手动打开帮助界面！";
					break;
					
				case 75:
					hint = "已经到最后一本书了";
					break;
					
				case 76:
					hint = "已经到最后一首曲子了";
					break;	
					
				case 77:
					hint = "分段模式下不能使用AB重复功能";
					break;
					
				case 78:
					hint = "跟音模式下请用单手弹奏模式";
					break;

				case 79:
					hint = "当前设备与录音文件不匹配";
					break;
					
				case 80:
					hint = "当前弹奏记录的版本号较高，建议您更新软件以保存之前的记录!";
					break;
					
				case 81:
					hint = "如发现曲目错误，可通过练琴达人微信公众号反馈!";
					break;
					
				case 82:
					hint = "未连接拾音夹，请检查拾音器状况!";
					break;
					
				case 83:
					hint = "录音回放中，无法支持节拍器";
					break;
					
				case 84:
					hint = "录音回放中，无法支持示范音";
					break;
					
				case 85:
					hint = "请在MITONE音乐空间站的“积分商城”中解锁该曲目";
					break;
					
				case 86:
					hint = "已下载所有曲谱，无需重复下载";
					break;
					
				case 87:
					hint = "请先绑定微信，否则无法使用作业系统";
					break;
					
				case 88:
					hint = "未找到 MITONE 设备，请确认设备处于开机状态!";
					break;

				case 89:
					hint = "连接 MITONE 设备失败，正在重试!";
					break;

				case 90:
					hint = "MITONE 设备未找到任何WIFI，请检查路由器!";
					break;
					
				case 100:
					hint = " Tip：播放界面，双手指点击曲谱可以快速设定重复段！";
					break;
					
				case 101:
					hint = " Tip：播放界面，手指从“速度”按钮往左划，可以快速调节速度！";
					break;
					
				case 102:
					hint = " Tip：播放界面，手指从“模式”按钮往左划，可以快速调节模式！";
					break;
					
				case 103:
					hint = " Tip：播放界面，手指从“重复”按钮往左划，可以快速取消重复！";
					break;
					
				case 104:
					hint = " Tip：播放设置，设置评分模式，用以设定弹奏难度！";
					break;	
					
				case 105:
					hint = " Tip：播放设置，打开自动录音，可以把弹奏录音下来放入成长日志！";
					break;	
					
				case 106:
					hint = " Tip：本机可以接音响功放或者电视机（HDMI接口），以便多人同时使用！";
					break;	
					
				case 107:
					hint = " Tip：连续弹奏准且可以大幅提高所得金币数量！";
					break;							
					
				case 108:
					hint = "未找到拾音夹，请返回上一页重新插入!";
					break;	
					
				default:
					break;
				}

				if (hint != null && !hint.equals("")) {
					BelnoliaToast.makeText(Musictsu.this, hint, Toast.LENGTH_LONG).show();
				}
				break;
				
			// Ignores values outside -50..50. A negative value is negated and shown with a written
			// minus, so -12 gives "-12", 0 gives the in-tune text and 7 gives "+7".
			case 171: // 提示音准
				String hint2 = "";
				int tune = msg.arg1;
				if (tune < -50 || tune > 50) {
					break;
				}
				
				if (tune < 0) {
					tune = -tune;
					hint2 = "音准偏差： -" + tune + " 音分";
				}
				else if (tune == 0) {
					hint2 = "音准准确";
				}
				else {
					hint2 = "音准偏差： +" + tune + " 音分";
				}					
				
				if (!hint2.equals("")) {
					BelnoliaToast.makeText(Musictsu.this, hint2, Toast.LENGTH_LONG).show();
				}
				break;				

			// Shows arg1 as plain digits.
			case 172: // 老师提示
				BelnoliaToast.makeText(Musictsu.this, "" + msg.arg1, Toast.LENGTH_LONG).show();
				break;		
				
			// Unlike onPause and onResume, these static helpers leave the view, the wake lock and
			// the greeting alone.
			case 177: // Java pause
				Log.i(TAG, "java b1 pause");
				Pause();
				break;

			case 178: // Java remuse
				Log.i(TAG, "java b2 remuse");
				Resume();
				break;
				
			// OutsideSPK is set before the route is applied, because SetOSPK reads it; SetOSPK
			// leaves the speaker only when the headset state is also 2.
			case 179: // 切换内外放
				OutsideSPK = 0;
				SetISPK();
				break;
				
			case 180: // 切换内外放
				OutsideSPK = 1;
				SetOSPK();
				break;	
				
			// arg1 is the new rate in hertz, e.g. 32000.
			case 184: // 改变采样率
					ChangeAudioSamplerate(msg.arg1);					
				break;			
				
			case 185: // Audio track flush
				BelnoliaGameLib.AudioTrackFlush();
				Log.i(TAG, "java audio flush");					
				break;
				
			// Cancels the old task and timer and builds new ones, because a cancelled Timer cannot
			// schedule again. The flag then stays true for 2000 ms, and a second back key inside
			// that window finishes the activity in onKeyDown.
			case 187: // 连按2次退出
									
				d_exitTask.cancel();
				d_exitTimer.cancel();
				d_exitTimer.purge();		
				s_exitFlag = true;
				d_exitTimer = new Timer();
				d_exitTask = new TimerTask() {
					@Override
					public void run() {
						s_exitFlag = false;
					}
				};
				
				// 启动一个定时器去取消退出标志
				d_exitTimer.schedule(d_exitTask,  2000);
					
				// 提示再次点击退出
				hint = "连续按两次可以退出陪练精灵！";
				BelnoliaToast.makeText(Musictsu.this, hint, Toast.LENGTH_LONG).show();
				
				break;
				
			// 188 finishes and also kills the process; 189 only finishes.
			case 188: // Android Kill
				Musictsu.this.finish();	
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
				
			case 189: // Android Finish
				Musictsu.this.finish();
				break;
				
			// Checks every network and reports code 6 with 1 when any Wi-Fi network is connected,
			// and with 0 otherwise.
			case 190: // 取得当前连接状况！ 
				ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	               if (connectivity != null)      //获取网络连接管理的对象
	               {   
	                   NetworkInfo[] info = connectivity.getAllNetworkInfo();
	                   if (info != null)         //判断当前是否已经连接
	                   {
	                       for (int i = 0; i < info.length; i++)
	                       {
	                           if (info[i].getState() == NetworkInfo.State.CONNECTED  && info[i].getType() == ConnectivityManager.TYPE_WIFI)
	                           {
	                               networkFlag = true;
	                           }
	                       }
	                   }
	               }	           
	               if(networkFlag) {
	       				BelnoliaGameLib.Jmsg2Cui(6, 1); 
	               }
	               else {
	       				BelnoliaGameLib.Jmsg2Cui(6, 0);
	               }
				break;	
							
			// 194 and 195 each change Recording only from the opposite value, so repeated messages
			// leave it unchanged.
			case 194: // 设备开始录音
				if(BelnoliaGameLib.Recording == 0) {
					BelnoliaGameLib.Recording = 1;
				}
				break;	

			case 195: // 设备停止录音
				if(BelnoliaGameLib.Recording == 1) {
					BelnoliaGameLib.Recording = 0;
				}
				break;
				
			// Joins a fixed prefix with the MAC from slot 11, encrypts the text with OpensslCrypt
			// and writes it as a 128x128 QR image to QR.png in the external files directory.
			case 210: // Generate QR code file to sdcard storage
				String devicemac =  BelnoliaGameLib.getGLString(11);
				String OriginalText = "vendor_mitone<MAC>" + devicemac;
				String QRStingEncrpty = OpensslCrypt.encrypt(OriginalText);

				// 根据字符串生成二维码图片，第二个参数为图片的大小（128*128）
				EncodingHandler.createQRCodeFile(QRStingEncrpty, 128, g_context.getExternalFilesDir(null) + "/QR.png");
				break;			

			// Runs only with an active, available network, and passes both the software and the
			// book version URLs.
			case 225: // check update in background
	            // 检测网络是否连接
	            NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();    
	            if (info != null && info.isAvailable()) {
	                Log.i(TAG, "check update in background");
	  				String softwareXML = "http://api.vendor.example/1504/apk/mu/version.xml";
					String booksXML = "http://api.vendor.example/1504/book/mu/version.xml";
	  				new UpdateManager(Musictsu.this, softwareXML, booksXML).checkUpdateInBackground();
	            }
	            
				break;	
				
			// r sends code 11 to the library. It is handed to UpdateManager as its stop listener
			// when online, and run directly after the offline toast. onActivityResult also sends
			// 226 after an install returns OK.
			case 226: // check update
				Runnable r = new Runnable()
	            {
					@Override
					public void run() 
					{    					
		                BelnoliaGameLib.Jmsg2Cui(11, 0);
					}	            	
	            };
	            
	            // 检测网络是否连接
	            NetworkInfo info2 = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();    
	            if (info2 != null && info2.isAvailable()) {
	                Log.i(TAG, "check update");
	                String verXML = "http://api.vendor.example/1504/apk/mu/version.xml";
	                UpdateManager um = new UpdateManager(Musictsu.this, verXML, null);
					um.setOnStopListener(r);
		            um.checkUpdate();
	            }
	            else {
	            	// 提示无法连接网络
	        		BelnoliaToast.makeText(Musictsu.this, "未连接网络，请打开WIFI并连接", Toast.LENGTH_SHORT).show();
					r.run();
	            }
	            
				break;
			// Opens the pairing screen that matches the current BLE mode; any other mode does
			// nothing.
			case 229:   // 网络连接失败，弹窗要求连接网络
				if(mBluetoothLeService.getBleMode() == BleService.BLE_ESP_II_MODE) {
					startEspIIActivity();	
				}
				else if(mBluetoothLeService.getBleMode() == BleService.BLE_ESP_MODE) {
					startEspActivity();	
				}
				break;
				
			case 230:   // 搜索拾音夹失败，弹出提示
				showDeviceConnectDialog();
				break;
				
            // Replaces the whole screen with an error dialog; its button reaches dialogHandle,
            // which ends the process.
            case 255:
				layout = new AbsoluteLayout(Musictsu.this);
				
				dialog = new DialogButton(Musictsu.this,null,0);
				dialog.setDialogListener(Musictsu.this);
				layout.addView(dialog);
				dialog.setVisibility(AbsoluteLayout.INVISIBLE);
				
                dialogInit(0, "初始化出错，请联系经销商", "确定");
    			dialogShow();
				
				setContentView(layout);
				break;			
			}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	///////////////////////////////////////////////////////////////////////
	//Loading
	///////////////////////////////////////////////////////////////////////
	private Loading loading;
	/**
	 * Created by message 1; messages 20 and 24 show it and 21 dismisses it, so 20, 21 or 24 before
	 * message 1 fail inside the handler's catch.
	 */
	private AnimLoading aloading;
	
	/**
	 * Created with the activity on the main thread, so the timer tasks post their view changes
	 * here rather than touching views from Timer threads.
	 */
	final Handler LoadingHandler = new Handler();
	/**
	 * Posted after unpacking ends: it hides the loading view and shows the result dialog set by
	 * dialog2Init.
	 */
	final Runnable mShowResultDialog = new Runnable() {
		@Override
		public void run() {
			loadingRemove();
			dialogShow();
		}
	};
	
	final Runnable mRemoveLoadingAndDialog = new Runnable() {
		@Override
		public void run() {
			loadingRemove();
			dialogRemove();
		}
	};	
	
	final Runnable mRemoveDialog = new Runnable() {
		@Override
		public void run() {
			dialogRemove();
		}
	};	
	
	/**
	 * Runs every 500 ms, first after 500 ms; the work happens once, and later ticks find
	 * AssertReleaseMaintimerFlag at 0. The result dialog's button then ends the process.
	 */
	Timer AssertReleaseMaintimer = new Timer();
	TimerTask AssertReleaseMaintask = new TimerTask() {
		@Override
		public void run() {
			if (AssertReleaseMaintimerFlag == 1) {
				// Extracts the "assets" entries of this app's own APK into ASSETS_DEST/assets.
				File zipFile=new File(apkPath);//得到一个zip文件  
				try 
				{  
					ZipUtils.unZipSelectedFile(zipFile, ASSETS_DEST, "assets");  
					InstallFailFlag = 0;
				} 
				catch (ZipException e)
				{  
					InstallFailFlag = 1;
				    Log.e(TAG, "ReleaseRes error!");
				    e.printStackTrace();  
				} 
				catch (IOException e) 
				{
					InstallFailFlag = 1;
				    Log.e(TAG, "ReleaseRes error 2!");
				    e.printStackTrace();  
				}
				
				if(InstallFailFlag == 0)
				{
					// On success the old Resource directory is removed and the new assets
					// directory is renamed into its place.
					File fa= new File(ASSETS_DEST + "/assets");
					File fb= new File(ResFinalFilePath);
					if(fb.canRead()) {
						deleteDir(fb);
					}
					if(fa.canRead()) fa.renameTo(fb);
					
					// Creates the "<versionName>.txt" marker that CheckGameVersion looks for, so
					// the next start skips unpacking; if creating it fails, the run counts as
					// failed.
					File ff2 = new File(ResFinalFilePath + "/" + apkinfo.versionName + ".txt");
					try {
						ff2.createNewFile();
					} catch (IOException e) {
						InstallFailFlag = 1;
						e.printStackTrace();
					}					
				}
				
				Log.i(TAG, "release resources end");
				
				if(InstallFailFlag == 1) {
	  		        dialog2Init(0, "资源释放失败", "请重启软件，再次释放", "确定");
				}
				else {
	  		        dialog2Init(0, "资源释放成功", "请重启软件", "确定");
				}
				
				LoadingHandler.post(mShowResultDialog);	
				AssertReleaseMaintimerFlag = 0;
			}
		}
	};
	
	/**
	 * Runs once after 300 ms: it hides the loading view and dialog on the main thread, sends
	 * message 1 and cancels its own timer.
	 */
	Timer isLoading_timer = new Timer();
	TimerTask isLoading_task = new TimerTask() {
		@Override
		public void run() {
			LoadingHandler.post(mRemoveLoadingAndDialog);	
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
			isLoading_timer.cancel();
		}
	};
	
	/**
	 * Polls code 3 every 300 ms; when it returns 1, the Wi-Fi state is reported, the dialog is
	 * hidden and the polling stops.
	 */
	Timer isRunning_timer = new Timer();
	TimerTask isRunning_task = new TimerTask() {
		@Override
		public void run() {
			int status = BelnoliaGameLib.Jmsg2Cui(3, 0);
			if(status == 1) {	// 游戏已经在运行，取消查询定时器
				CheckWifiStatus();	// 检查Wifi 状态
				LoadingHandler.post(mRemoveDialog);
				isRunning_timer.cancel();
			}
		}
	};		
	
	/**
	 * Reports code 13 with 0 when Wi-Fi is off, 2 when it is on but not associated, and 1 when
	 * connected, in which case the SSID goes to slot 22 (as returned by WifiInfo, possibly in
	 * quotes).
	 */
	private void CheckWifiStatus() {
		Log.i(TAG, "CheckWifiStatus Start");
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		if(!wifi.isWifiEnabled())
		{    
			BelnoliaGameLib.Jmsg2Cui(13, 0);	
		}
		else {
	        WifiInfo coninfo = wifi.getConnectionInfo();
		    // A null info or SSID, the value "0x" or an RSSI of -1000 or below counts as not
		    // associated.
		    if (coninfo == null || coninfo.getSSID() == null || "0x".equals(coninfo.getSSID()) || coninfo.getRssi() <=-1000) 
		    {
		    	BelnoliaGameLib.Jmsg2Cui(13, 2);	
		    }
		    else 
		    {
		    	String ssid = coninfo.getSSID();
				Log.i(TAG, "get wifi name :" + ssid);
				BelnoliaGameLib.Jmsg2Cui(13, 1);	
				BelnoliaGameLib.setGLString(22, ssid);		    	
		    }
		}
		Log.i(TAG, "CheckWifiStatus End");
	}
	
	/**
	 * Changes the view only when it is not yet visible; it assumes the loading view exists.
	 */
	public void loadingShow(String title){
		if(loading.getVisibility() != View.VISIBLE) {
			loading.setLoadingTitle(title);
			loading.setLoadingWarning("");
			loading.setVisibility(AbsoluteLayout.VISIBLE);
			loading.requestFocus();
		}
	}
	
	/**
	 * Null-safe because the missing-resource and storage-error paths create no loading view.
	 */
	public void loadingRemove(){
		if(loading != null && loading.getVisibility() != View.INVISIBLE) {
			loading.setLoadingTitle("");
			loading.setVisibility(AbsoluteLayout.INVISIBLE);
		}
	}
	
	private void loadingWaringInfo(String title){
		loading.setLoadingWarning(title);
	}
	
	private void loadingUpdateTitle(String title){
		loading.setLoadingTitle(title);
	}
	
	@Override
	public void loadingHandle() {
		
	}	
	
	/**
	 * Sends code 0 with 0, then stops the audio threads only if they run.
	 */
	public static void Pause() {
		BelnoliaGameLib.Jmsg2Cui(0, 0);
		if(Audio_Available == 1) {
			BelnoliaGameLib.StopAudioRecordThread();
			BelnoliaGameLib.StopAudioTrackThread();
			Audio_Available = 0;
		}
	}
	
	/**
	 * Marks audio available, reopens the track and picks the route from the headset state 2, then
	 * sends code 0 with 1; unlike onResume it does not call setEnv.
	 */
	public static void Resume() {
		if(Audio_Available == 0) {
			Audio_Available = 1;
			BelnoliaGameLib.InitAudioTrack();
			if(HeadsetPlugReceiver.nCheckHeadPhone == 2) {
				SetOSPK();
			}
			else {
				SetISPK();
			}
		}
		BelnoliaGameLib.Jmsg2Cui(0, 1);
	}
	
	/**
	 * Does nothing while audio is stopped; otherwise it unmutes the microphone and routes to the
	 * speaker.
	 */
	public static void SetISPK() {
		if(Audio_Available == 1) {
			AudioManager audioManager = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);			
			audioManager.setMicrophoneMute(false);	
			audioManager.setSpeakerphoneOn(true);	
		}
	}	
	
	/**
	 * Leaves the speaker only when HeadsetPlugReceiver.nCheckHeadPhone is 2 and OutsideSPK is 1,
	 * and falls back to the speaker in every other case.
	 */
	public static void SetOSPK() {
		if(Audio_Available == 1) {
			AudioManager audioManager = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);			
			if(HeadsetPlugReceiver.nCheckHeadPhone == 2 && OutsideSPK == 1) {
				audioManager.setMicrophoneMute(false);	
				audioManager.setSpeakerphoneOn(false);
			}
			else {
				audioManager.setMicrophoneMute(false);	
				audioManager.setSpeakerphoneOn(true);
			}
		}
	}	
	
	/**
	 * Returns at once when the argument equals the current rate, e.g. 48000 against 480*100;
	 * otherwise it stops and removes player 0, stores the new setting, calls changeSampleRate and
	 * setEnv, and sends code 22.
	 */
	public void ChangeAudioSamplerate(int samplerate) {
		if(samplerate != LocalSampleRate*100) {
			// Stop playing here
			d_jmplayer.stop(0);
		
			// Remove a player
			d_jmplayer.removePlayer(0);
			
			// Change audio sample rate here
			Log.i(TAG, "change audio sample rate to " + samplerate);
			// Only 32000 selects the 32 kHz settings; any other value stores 480 and "48000" while
			// changeSampleRate still gets the raw argument, so 44100 is saved as 48 kHz.
			if(samplerate == 32000) {
				LocalSampleRate = 320;
				LocalSampleRateOut = LocalSampleRate;
				BelnoliaGameLib.Jmsg2Cui(7, 1);
				SharedPreferencesUtils.setParamUserMessage(this, "mSampleRate", "32000");
			}
			else {
				LocalSampleRate = 480;
				LocalSampleRateOut = LocalSampleRate;
				BelnoliaGameLib.Jmsg2Cui(7, 0);
				SharedPreferencesUtils.setParamUserMessage(this, "mSampleRate", "48000");
			}
			BelnoliaGameLib.changeSampleRate(samplerate);
			
			// 设置eviroment
			BelnoliaGameLib.setEnv(LocalSampleRate, BelnoliaGameLib.monoFlag, BelnoliaGameLib.g_bufferSizeOutBytes, BelnoliaGameLib.g_bufferSizeInBytes, LocalSampleRateOut);
			// 设置采样率改变成功
			BelnoliaGameLib.Jmsg2Cui(22, 0);	
		}
	}	

	/**
	 * The three storage callbacks pass the device path and the start and end events straight to
	 * the library.
	 */
	@Override
	public void BelnoliaStorageDeviceAdd(BelnoliaStorage.StorageInfo info) {
		BelnoliaGameLib.DeviceAdd(info.path);

	}

	@Override
	public void BelnoliaStorageDeviceEnd() {
		BelnoliaGameLib.DeviceEnd();
	}
	
	@Override
	public void BelnoliaStorageDeviceStart() {
		BelnoliaGameLib.DeviceStart();
	}

	/**
	 * Removes ":" and "." from the text, so "ab:cd.ef" becomes "abcdef"; null gives "".
	 */
	private static String ChangeMacAddrType(String fullmac)
	{
		String mac;		
		if (fullmac == null)
		{		
			mac = "";
		}
		else
		{
		   mac = fullmac.replace(":", "").replace(".", "");
		}
		return mac;
	}
    
    /**
     * 
     * @param context
     * @return if airplane mode is on, return 1 or return 0
     */
    public static int isAirplaneModeOn(Context context) {

        return Settings.System.getInt(context.getContentResolver(),

                Settings.System.AIRPLANE_MODE_ON, 0);

    }
	
	/**
	 * Runs only on API 23 and above; if any of the three permissions is missing, it requests all
	 * three under REQUEST_FINE_LOCATION.
	 */
	private void checkPermissions() {
		  if ((android.os.Build.VERSION.SDK_INT > 22)) { //Authorization Info of SD card permision
		    int permissionCheck1 = ContextCompat
		            .checkSelfPermission(this,
		                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
		    int permissionCheck2 = ContextCompat
		            .checkSelfPermission(this,
		                    Manifest.permission.ACCESS_FINE_LOCATION);
			int permissionCheck3 = ContextCompat
			            .checkSelfPermission(this,
			                    Manifest.permission.ACCESS_COARSE_LOCATION);
		    if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED || permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
		        String[] LOCATIONGPS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		        ActivityCompat.requestPermissions(this, LOCATIONGPS, REQUEST_FINE_LOCATION);
		        Log.i(TAG, "checkPermissions : "+permissionCheck1+" - "+permissionCheck2+" - "+permissionCheck3);
		    }
		}
	}

	/**
	 * Returns true only when a LocationManager exists and lists the GPS provider.
	 */
	private boolean hasGPSDevice(Activity activity)
	{
	    final LocationManager mgr = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
	    if ( mgr == null )
        	return false;

	    final List<String> providers = mgr.getAllProviders();
	    if ( providers == null )
        	return false;

	    return providers.contains(LocationManager.GPS_PROVIDER);
    }
	 
	/**
	 * On devices with GPS and API 21 or later, with GPS switched off, it shows a dialog that
	 * cannot be cancelled. "Settings" opens the location settings with request code 0, which
	 * onActivityResult ignores; "close app" dismisses the dialog, clears it and finishes.
	 */
	private void checkGps(final Activity activity)
	{
	    if ( !hasGPSDevice(activity))
    	{
	        return;
    	}
 
	    if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
	        final LocationManager mgr = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
	        if ( mgr == null ) 
	        	return;
	 
		        if ( !mgr.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
		        {
		        // The dialog is built only once; later calls show the same instance again.
		        if (alertGpsDialog==null)
		        {
		            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
	
		            dialog.setTitle("提示");
		            dialog.setMessage("当前应用需要打开定位功能。\n\n请点击\"设置\"-\"定位服务\"-打开定位功能。");
	
		            // 위치 정보 설정 버튼을 누른 경우
		            dialog.setNegativeButton("设置", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                    activity.startActivityForResult(intent, 0);
		                }
		            });

		            // 취소 버튼을 누른 경우 설정하지 않고 종료해야 함.
		            dialog.setPositiveButton("关闭应用", new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                	// 현재 팝업창을 닫고 앱도 종료.
		                	alertGpsDialog.dismiss();
		                	alertGpsDialog = null;
		                    activity.finish();
		                }
		            });

		            alertGpsDialog = dialog.create();
		        
	            alertGpsDialog.setCanceledOnTouchOutside( false );
	            alertGpsDialog.setCancelable( false );
		        }
		        alertGpsDialog.show();
	        }
        }
    }
	
	/**
	 * One receiver listens for network state, Wi-Fi state and connectivity changes; onDestroy
	 * unregisters it.
	 */
	private void registerWifiChangeReceiver()
	{
		wifiChangeBroadcastReceiver = new WifiChangeBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiChangeBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private void registerHeadsetPlugReceiver()
	{
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver,intentFilter);
	}
	
	/**
	 * Returns true when the "<versionName>.txt" marker cannot be read, as on a first install or
	 * after a version change; after an update to "2.1", for example, "2.1.txt" is missing and the
	 * assets are unpacked again.
	 */
	private boolean CheckGameVersion() {
		// 版本标记文件不存在时需要重新释放资源
		File ff = new File(ResFinalFilePath + "/" + apkinfo.versionName + ".txt");
		return !ff.canRead();
	}
	
	/**
	 * Deletes depth-first, files before their directory; null, missing and non-directory arguments
	 * return at once, and failed deletes are not reported.
	 */
	private void deleteDir(File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete(); 
			}
			else if (file.isDirectory())
				deleteDir(file); 
		}
		dir.delete();
		return;
	}
	
	/**
	 * Returns 1 when it takes over the screen: either storage was found and the marker is missing,
	 * so it starts unpacking, or no storage was found, so it shows an error dialog whose button
	 * ends the app. It returns 0 when storage exists and the marker is present.
	 */
	private int AssertRelease() {
		int ret = 0;
		SourcePath = RootPath.GetResPath(ResourceSize);
		if (SourcePath != null) {
			if (CheckGameVersion()) {
				Log.i(TAG, "SourceCheck = " + SourcePath + "/" + apkinfo.versionName);
				// Deletes the directory returned by GetResPath; the Resource directory itself is
				// replaced later by the unpack task.
				deleteDir(new File(SourcePath));
				Log.i(TAG, "AssertRelease 1 ");
				layout = new AbsoluteLayout(this);
				
				loading = new Loading(this, "资源初始化。。。");
				loading.setLoadingListener(this);
				layout.addView(loading);
				loading.setVisibility(AbsoluteLayout.VISIBLE);
				
				dialog = new DialogButton(this,null,0);
				dialog.setDialogListener(this);
				layout.addView(dialog);
				dialog.setVisibility(AbsoluteLayout.INVISIBLE);
				
				setContentView(layout);
				layout.setFocusable(true);
				Log.i(TAG, "AssertRelease 2 ");
				
				AssertReleaseMaintimer.schedule(AssertReleaseMaintask, 500, 500);
				ret = 1;
			}
		}
		else {
			layout = new AbsoluteLayout(this);
			dialog = new DialogButton(this,null,0);
			dialog.setDialogListener(this);
			layout.addView(dialog);
			dialog.setVisibility(AbsoluteLayout.INVISIBLE);
			dialogInit(0, "外部设备不存在或空间不足", "确定");
			dialogShow();
			setContentView(layout);
			ret = 1;
		}
		return ret;
	}
    
    /**
     * Posts a multipart form with the class, homework id and device fields plus the file under key
     * fileName. It returns the reply only when, after trimming, it starts with
     * {"classnum":"<classnum>; an IOException, a null reply or any other reply returns null.
     */
    private String UploadRecFile(String devMac, String fileName, File fileFile, String classnum, String ID) {
        String request = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("filePath", fileName);
        params.put("name", "file"); // the name of uploadfile to the server. it should be "file"
        params.put("folderName", "voice"); // folder on the server
        params.put("userid", devMac);
    	params.put("classnum", classnum);
    	params.put("id", ID);
    	
        Map<String, File> files = new HashMap<String, File>();
        files.put(fileName, fileFile);
        try {
            request = UploadUtil.post4("http://api.vendor.example/wechat/index.php?m=Main&a=UploadIssueFile", params, files, "file");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (request == null) {
            Log.i(TAG, "Upload Failed null");
        } else {
            // A null classnum is joined as the text "null", so the reply must then start with that
            // text to count as a success.
            if (request.trim().startsWith("{\"classnum\":\"" + classnum)) {
                Log.i(TAG, "Upload Success");
                return request;
            } else {
                Log.i(TAG, "Upload Failed");
            }
        }
        return null;
    }
    
    /**
     * Posts the file with its name and user id; success means the reply equals the expected
     * stored-file URL for this MAC and name. It returns null on every path, so the result shows
     * only in the log.
     */
    private String UploadUserFile(String devMac, String fileName, File fileFile) {
        String request = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", fileName);
        params.put("userid", devMac);
    	Map<String, File> files = new HashMap<String, File>();
        files.put(fileName, fileFile);
        try {
            request = UploadUtil.post4("http://api.vendor.example/wechat/index.php?m=Main&a=UploadMitoneFile", params, files, "file");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (request == null) {
            Log.i(TAG, "upload failed null");
        } else {
            // The expected reply is the public URL under this device's upload folder, e.g.
            // ".../Uploads/<mac>/Gardon.bin".
            if (request.equals("https://api.vendor.example/1504/Uploads/" + devMac + "/" + fileName)) {
                Log.i(TAG, "upload success");
                return null;
            } else {
            	Log.i(TAG, "upload failed :" + request);
            }
        }
        return null;
    }
    
    /**
     * Deletes any existing Folder/fileName and then queues a hidden download without roaming into
     * the external "cloud" folder; Folder must name that same folder for the delete to hit the old
     * file, as message 33 does.
     */
    private long downloadBookFile(String webUrl, String fileName, String Folder) {
		// Create request for android download manager
		chkDownloadFile(Folder + "/" + fileName);
		Request request = new Request(Uri.parse(webUrl));
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
		
		request.setVisibleInDownloadsUi(false);
		
		//Set the local destination for the downloaded file to a path within the application's external files directory
		request.setDestinationInExternalFilesDir(this, "cloud", fileName);
		
		return downloadManager.enqueue(request);
    }
    
    /**
     * Same as downloadBookFile, but its file lands in the external files root.
     */
    private long downloadUserFile(String webUrl, String fileName, String Folder) {
		// Create request for android download manager
		chkDownloadFile(Folder + "/" + fileName);
		Request request = new Request(Uri.parse(webUrl));
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
		
		request.setVisibleInDownloadsUi(false);
		// The second setDestinationInExternalFilesDir call below replaces this one, so the file
		// ends up in the external files root, where completeReceiver looks for Gardon.bak and
		// Storage.bak.
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
		//Set the local destination for the downloaded file to a path within the application's external files directory
		request.setDestinationInExternalFilesDir(this, "/", fileName);
		return downloadManager.enqueue(request);
    }
    
    /**
     * Deletes the file when it exists and ignores whether the delete worked.
     */
    private void chkDownloadFile(String filename) {
		File dwfile = new File(filename);
		if (dwfile.exists()){
			//If a same file exists, delete it.
			Log.i(TAG, "delete exist file "+ filename);
			dwfile.delete();
		}
    }
    
    /**
     * dialogType is not passed on; the title and buttons decide the dialog's content.
     */
    private void dialogInit(int dialogType, String title, String button) {
		String buttons[] = { button };
		dialog.setDialogType(title, buttons);
	}
	
	private void dialogInit(int dialogType, String title, String button1, String button2) {
		String buttons[] = { button1, button2 };
		dialog.setDialogType(title, buttons);
	}
	
	private void dialog2Init(int dialogType, String title1, String title2, String button) {
		String buttons[] = { button };
		dialog.setDialogType(title1, title2, buttons);
	}
	
	/**
	 * Requests focus so that key events reach the dialog and not the view behind it.
	 */
	public void dialogShow() {
		if (dialog.getVisibility() != View.VISIBLE) {
			dialog.setVisibility(AbsoluteLayout.VISIBLE);
			dialog.requestFocus();
		}
	}

	public void dialogRemove() {
		if (dialog != null && dialog.getVisibility() != View.INVISIBLE) {
			dialog.setVisibility(AbsoluteLayout.INVISIBLE);
		}
	}
	
	/**
	 * Every button on these dialogs ends the app, since FinishActivity kills the process.
	 */
	@Override
	public void dialogHandle(int button, int keyCode) {
		dialogRemove();
		FinishActivity();
	}
	
    /**
     * A scan that returns OK stores the "result" extra, reading data without a null check. An
     * install that returns OK queues message 226; any other install result finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) {
    	case REQUEST_SCAN_QRCODE:
    		if (resultCode == RESULT_OK) {
    			scanResult = data.getExtras().getString("result");
    			Log.i("QRCode", scanResult);
    		}
    		break;
    	case REQUEST_CODE_APP_INSTALL:
    		Log.i(TAG, "onActivityResult " + requestCode + " , " + resultCode);
    		if (resultCode == RESULT_OK) {
				Message msg = new Message();
				msg.what = 226;
				mHandler.sendMessage(msg);
    		}
    		else {
    			finish();
    		}
    		break;
    	}

    }
	
	/**
	 * The two pairing screens are chosen by BLE mode in message 229, and message 68 opens the
	 * second one.
	 */
	public void startEspActivity() {
		Intent intent = new Intent(Musictsu.this,
				espLoginActivity.class);
		startActivity(intent);
	}
	public void startEspIIActivity() {
		Intent intent = new Intent(Musictsu.this,
				espLoginActivity_ii.class);
		startActivity(intent);
	}
	
    /**
     * Sets the state to idle and binds BleService with BIND_AUTO_CREATE; the service arrives later
     * in mServiceConnection. The GATT receiver is registered at the same time.
     */
    private void registerBleReceiver(){
		Log.i(TAG, "registerBleReceiver");  
		BleSmartStatus = BLE_STATUS_IDLE; 
		Intent gattServiceIntent = new Intent(Musictsu.this, BleService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		mGattUpdateReceiver = new MGattUpdateReceiver();
		registerReceiver(mGattUpdateReceiver, MGattUpdateReceiver.makeGattUpdateIntentFilter());
		// Callback 1 clears both flags and starts service discovery, 3 enables notifications and 4
		// marks the link available. These are the three flags the search loops wait for. Callback
		// 2 clears them and restarts the matching search loop: message 48 for the first two modes
		// checked, message 56 for BLE_ESP_II_MODE, and nothing for other modes.
		mGattUpdateReceiver.setReceiverCallback(new MGattUpdateReceiver.ReceiverCallback() {
			
			@Override
			public void BlueLeServiceCallback(int back) {
				
				switch (back) {
				case 1:	// GATT connected
					isConnectedBleGatt = true;
                    FLAG_DISCOVERED = false;
                    FLAG_AVAILABLE = false;
					mBluetoothLeService.discoverServices();
					break;
				case 2:	// GATT disconnected
					isConnectedBleGatt = false;
                    FLAG_DISCOVERED = false;
                    FLAG_AVAILABLE = false;
                    if(mBluetoothLeService.getBleMode() == BleService.BLE_DLG_MODE 
                    		|| mBluetoothLeService.getBleMode() == BleService.BLE_JIELI_MODE) {
                        BelnoliaGameLib.setBT(0); 
                        BelnoliaGameLib.Jmsg2Cui(17, 0);
						Message msg = new Message();
						msg.what = 48; 
						mHandler.sendMessage(msg);
                    }
					else if(mBluetoothLeService.getBleMode() == BleService.BLE_ESP_II_MODE) {
                        BelnoliaGameLib.setBT(0); 
                        BelnoliaGameLib.Jmsg2Cui(17, 0);
						Message msg = new Message();
						msg.what = 56; 
						mHandler.sendMessage(msg);						
					}
					break;
				case 3:	// services discovered
                    FLAG_DISCOVERED = true;
					mBluetoothLeService.setCharacteristicNotification();
					break;
				case 4:	// characteristic enabled
					FLAG_AVAILABLE = true;		
					break;
				}
			}
		
		});
		
	}
	
	/**
	 * Setting mBluetoothLeService to null also ends any search loop still running, since their
	 * while condition checks it.
	 */
	private void unRegisterBleReceiver(){
		if (mBluetoothLeService != null) mBluetoothLeService.close(); 
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		mBluetoothLeService=null;
		Log.i(TAG, "unRegisterBleReceiver");   
	}
	
	/**
	 * "Go to connect" sends code 14 with 1 and "later" sends 0; a touch outside does not close it,
	 * but the back key can, and then nothing is sent.
	 */
	private void showDeviceConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("连接错误");
        builder.setMessage("未找到拾音夹，请返回上一页重新插入!");
        builder.setPositiveButton("前往连接",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BelnoliaGameLib.Jmsg2Cui(14, 1);
				}
		});
        builder.setNegativeButton("以后再说",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BelnoliaGameLib.Jmsg2Cui(14, 0);
				}
		});
			
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	
    /**
     * Stores the bound service on connect and clears it on disconnect; a failed initialize is only
     * logged, and the service is still kept.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected: "+name.toString());
			mBluetoothLeService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected: "+name.toString()); 
			BleService.LocalBinder binder = (BleService.LocalBinder) service;
			mBluetoothLeService = binder.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.i(TAG, "Unable to initialize Bluetooth");
			}
        }

    };
        
    /**
     * Static and null before binding completes and after unbinding; every BLE message and search
     * loop goes through it.
     */
    public static BleService mBluetoothLeService = null;
    /**
     * Written by the GATT callback on the main thread and read by the search threads.
     */
    public static boolean FLAG_AVAILABLE = false;
    public static boolean FLAG_DISCOVERED = false;
    public static boolean isConnectedBleGatt = false;
    private MGattUpdateReceiver mGattUpdateReceiver;

}
