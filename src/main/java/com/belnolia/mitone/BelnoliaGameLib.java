/*
 * Bridges a native library to Android audio: the native side calls these static methods to build,
 * start, feed and tear down one shared AudioTrack for playback and one AudioRecord for microphone
 * capture, plus MediaRecorder file capture, SoundPool clips and a JMediaPlayer. All state lives in
 * public static fields shared across threads, so an init method (direct or background-thread) has
 * to run first. Until then audioCB and audioRecordRead return 0 and the play, pause and volume
 * calls do nothing. Rates from Musictsu are multiplied by 100 to get Hz when the audio objects are
 * built. Buffer sizes only grow to meet the platform minimum.
 */
package com.belnolia.mitone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class BelnoliaGameLib {
	private static final String TAG = "BelnoliaGameLib";
	public static	AudioTrack audioTrackJava = null;
	public static	AudioRecord audioRecordJava = null;
	public static	int Recording = 0;	//是否在录音
	public static String CurrentRecFilePath;
	public static MediaRecorder mMediaRecorder;
	public static File mRecAudioFile = null;
    public static JMediaPlayer s_jmplayer = new JMediaPlayer();
    /**
     * Pool that plays at most five short clips at once on the music stream; its sound IDs are kept
     * in soundmp.
     */
    public static SoundPool soundpl = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    /**
     * Maps load order (0, 1, 2, ...) to SoundPool sound IDs, filled by loadShortMedia.
     */
    public static HashMap<Integer, Integer> soundmp = new HashMap<Integer, Integer>();
    /**
     * Must stay declared above the two buffer sizes: static fields initialize in order, so moving
     * it below would make both sizes zero.
     */
    public static int monoFlag = 2;	//1 for mono, 2 for stereo
	/**
	 * About 200 ms of 16-bit audio in integer math: rate*100 Hz divided by 1000, times 200 ms,
	 * channels and 2 bytes; for example 441 gives 44100/1000=44, then 44*200*2*2 = 35200 bytes.
	 */
	public static int g_bufferSizeInBytes = Musictsu.LocalSampleRate * 100 / 1000 * 200 * monoFlag * 2;
	/**
	 * Same 200 ms formula on the output rate, using the monoFlag value present at class load.
	 */
	public static int g_bufferSizeOutBytes = Musictsu.LocalSampleRateOut * 100 / 1000 * 200 * monoFlag * 2;
    public static int mReadPos =0;
	public static byte[] mReadBuffer;
	public static int mReadBuffersize=0;
	public static int mMaxReadLength =0;
	public static GameListener myListener = null;
	/**
	 * Recorder rate in the same hundreds-of-Hz units as Musictsu.LocalSampleRate;
	 * changeRecordSampleRate compares against it.
	 */
	public static int CurrentSamplerateRecord;
	/**
	 * Frames handed to audioCB since the last AudioTrackPlay; bleStartRecord uses it as the
	 * notification marker.
	 */
	public static long audTrkFrame = 0;
	/**
	 * Time when bleStartRecord armed the marker, read back in onMarkerReached to report elapsed
	 * milliseconds.
	 */
	public static long lstAudioMs;
    
	static {
		Log.i(TAG, "audio samplerate "+Musictsu.LocalSampleRate + " "+monoFlag);
		// Runs once, on first use of the class, and must succeed before any native method below is
		// called.
		System.loadLibrary("BelnoliaGameLib");		
	}
	
	public static native int init(int w, int h, String dirs, String exDir);
	public static native int step();
	public static native void setMidi(int id);
	public static native void exit();	
	public static native int setGLString(int id, String str);
	public static native String getGLString(int id);
	public static native String getUrl();
	public static native void setEnv(int dpi, int accurateDpi, int screenW, int screenH, int sysType);
	public static native int HomeworkInit();
	public static native int HomeworkAdd(String load, String dir, String rec, String pin);
	public static native int HomeworkSort();
	public static native int LockedBooksInit();
	public static native int LockedBooksAdd(int id, String bookId);
	public static native int SetDeviceWifiData(byte data[]);
	public static native int SetDeviceBtData(byte data[]);	
	public static native int DeviceStart();
	public static native int DeviceAdd(String url);
	public static native byte[] GetDeviceAuth();
	public static native int DeviceEnd();
	public static native int Jmsg2Cui(int cmd, int param);
	public static native void queueKeyEvent(int type, int unicodeChar); 
    public static native void queueTrackballEvent(int type, float x, float y);
    public static native void queueMotionEvent(int type, float x, float y, float id);
    public static native void queueIMEEvent(String newText);
	public static native void setBT(int state);	
	public static native int UnlockedBooks(String Disc);
	
	
	/**
	 * Forwards a command from native code to the registered listener; the command is dropped if no
	 * listener is set.
	 */
	public static void cMsg2Java(int cmd){
		if(myListener != null){
			myListener.cMsg2Java(cmd);			
		}
	}
	
	 /**
	  * Builds the recorder on the caller's thread without starting it; on failure the exception is
	  * printed and audioRecordJava keeps its previous value.
	  */
	 public static void InitAudioRecord(){
		 Log.i(TAG, String.format("InitAudioRecord, %d, %d", Musictsu.LocalSampleRate, monoFlag));
         int minBufferSize;
        if(monoFlag ==1)
			minBufferSize = AudioRecord
				.getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
        else
        	minBufferSize = AudioRecord
				.getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
		// Grows the shared size to the platform minimum; a smaller minimum leaves it unchanged.
		if(minBufferSize>g_bufferSizeInBytes){
			g_bufferSizeInBytes = minBufferSize;
			Log.i(TAG, String.format("InitAudioRecord, get minbuffersz too big %d", g_bufferSizeInBytes));
		}
		try{
			if(monoFlag ==1)
			 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						g_bufferSizeInBytes);
			else
				 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
							AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
							g_bufferSizeInBytes);
			Recording = 0;
			}
			catch(Exception e){
				e.printStackTrace();
			}
	 }
	 
	 /**
	  * Builds the stereo track and starts it playing at once; does nothing if a track already
	  * exists, so StopAuioTrack must run first to rebuild it.
	  */
	 public static void InitAudioTrack(){
    	 if(audioTrackJava != null)
    		 return;
    	 int minBufferSize = AudioTrack.getMinBufferSize(Musictsu.LocalSampleRateOut * 100,
    				AudioFormat.CHANNEL_OUT_STEREO,
    				AudioFormat.ENCODING_PCM_16BIT);
    	 if (minBufferSize>g_bufferSizeOutBytes){
    		 g_bufferSizeOutBytes = minBufferSize;
    		 Log.i(TAG, String.format("InitAudioTrack, get minbuffersz too big %d", g_bufferSizeOutBytes));
    	 }
			try{
				audioTrackJava = new AudioTrack(AudioManager.STREAM_MUSIC,
						Musictsu.LocalSampleRateOut * 100, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						g_bufferSizeOutBytes, AudioTrack.MODE_STREAM);
				audioTrackJava.setStereoVolume(1.0f, 1.0f);
				
				audioTrackJava.play();
				}
				catch(Exception e){
					e.printStackTrace();
				}
    	
     }
    /**
     * Release frees the native track; nulling the field lets an init method build a new one.
     */
    public static void StopAuioTrack(){
    	Log.i(TAG, "StopAuioTrack");
    	if(audioTrackJava!=null){
				audioTrackJava.stop();
				audioTrackJava.release();
				audioTrackJava = null;
			}
    }

    public static void StopAuioRecord(){
		Log.i(TAG, "StopAuioRecord");
		if (audioRecordJava!=null){
			
			// AudioRecord.stop is only issued while the Recording flag is 1.
			if (Recording==1){
				audioRecordJava.stop();
			}
			
			audioRecordJava.release();
			audioRecordJava = null;
		}
		
    }

    public static void changeVolume(float leftVolume, float rightVoume) {
    	if (audioTrackJava != null) {
    		audioTrackJava.setStereoVolume(leftVolume, rightVoume);
    	}
    }

    /**
     * samplerate is compared with getSampleRate(), which reports Hz, so here it is in Hz rather
     * than the hundreds-of-Hz units used at construction.
     */
    public static void changeSampleRate(int samplerate) {
    	if (audioTrackJava != null) {
    		int old = audioTrackJava.getSampleRate();
    		if (old != samplerate) {
        		Log.i(TAG, "change play sample rate "+old + " to "+samplerate);
    			audioTrackJava.setPlaybackRate(samplerate);
    		}
    	}
    }

	 public static Thread Recordthread;
	 public static Thread Trackthread;
	 /**
	  * Builds the recorder on a new thread, so audioRecordJava may still be null when this
	  * returns; an existing recorder is kept as is.
	  */
	 public static void InitAudioRecordThread(){
		 Recordthread = new Thread(new Runnable() {
			 public void run() {
				 try{
					 BelnoliaGameLib.CurrentSamplerateRecord = Musictsu.LocalSampleRate;
					 int minBufferSize;
					 if (monoFlag == 1)
						 minBufferSize = AudioRecord
							 .getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_MONO,
									 AudioFormat.ENCODING_PCM_16BIT);
					 else
						 minBufferSize = AudioRecord
							 .getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_STEREO,
									 AudioFormat.ENCODING_PCM_16BIT);
					 if(minBufferSize>g_bufferSizeInBytes){
						 g_bufferSizeInBytes = minBufferSize;
						 Log.i(TAG, String.format("InitAudioRecordThread, get minbuffersz too big %d", g_bufferSizeInBytes));
					 }
					 if (audioRecordJava == null){
						 try{
							 if(monoFlag ==1)
								 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
										 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
										 g_bufferSizeInBytes);
							 else
								 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
										 AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
										 g_bufferSizeInBytes);
							 Recording = 0;
						 }
						 catch(Exception e){		
							 Log.e(TAG, "exception");
							 e.printStackTrace();
							 if (audioRecordJava != null)
							 {
								 audioRecordJava.stop();
								 audioRecordJava.release();
								 audioRecordJava = null;
							 }				
							 // retry at a fallback sample rate with the other channel layout
							 Musictsu.LocalSampleRate = 320;
							 BelnoliaGameLib.CurrentSamplerateRecord = Musictsu.LocalSampleRate;
							 Jmsg2Cui(0x7, 1);
							 // monoFlag is flipped along with the layout, so later rebuilds in
							 // changeRecordSampleRate keep the fallback layout.
							 if(monoFlag ==1 ){
								 minBufferSize = AudioRecord
									 .getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_STEREO,
											 AudioFormat.ENCODING_PCM_16BIT);
								 monoFlag = 2;
							 }
							 else {
								 minBufferSize = AudioRecord
									 .getMinBufferSize(Musictsu.LocalSampleRate * 100, AudioFormat.CHANNEL_IN_MONO,
											 AudioFormat.ENCODING_PCM_16BIT);
								 monoFlag = 1;
							 }
							 if(minBufferSize>g_bufferSizeInBytes){
								 g_bufferSizeInBytes = minBufferSize;
								 Log.i(TAG, String.format("InitAudioRecordThread2, get minbuffersz too big %d", g_bufferSizeInBytes));
							 }
							 if (audioRecordJava == null){

								 if(monoFlag ==1)
									 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
											 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
											 g_bufferSizeInBytes);
								 else
									 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, Musictsu.LocalSampleRate * 100,
											 AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
											 g_bufferSizeInBytes);
								 Recording = 0;
							 }
						 }
					 }
				 }catch(Exception e){						
				 }
				 // Reached even if the retry throws: the outer catch swallows that, leaving
				 // audioRecordJava null.
				 Log.i(TAG, "InitAudioRecordThread finish ");
			 }
		 });
		 Recordthread.start();
	 }
	 
	 /**
	  * Builds the track on a background thread without calling play(); AudioTrackPlay starts it.
	  * Skipped if a track already exists.
	  */
	 public static void InitAudioTrackThread() {
		 Trackthread = new Thread(new Runnable() {
			 public void run() {
				 try{
					 if(audioTrackJava == null){
					 int minBufferSize = AudioTrack.getMinBufferSize(Musictsu.LocalSampleRateOut * 100,
							 AudioFormat.CHANNEL_OUT_STEREO,
							 AudioFormat.ENCODING_PCM_16BIT);
					 if (minBufferSize>g_bufferSizeOutBytes){
						 g_bufferSizeOutBytes = minBufferSize;
						 Log.i(TAG, String.format("InitAudioTrackThread, get minbuffersz too big %d", g_bufferSizeOutBytes));
					 }
					 Log.i(TAG, String.format("InitAudioTrackThread, %d, %d", Musictsu.LocalSampleRateOut, g_bufferSizeOutBytes));
					 try{
						 audioTrackJava = new AudioTrack(AudioManager.STREAM_MUSIC,
								 Musictsu.LocalSampleRateOut * 100, AudioFormat.CHANNEL_OUT_STEREO,
								 AudioFormat.ENCODING_PCM_16BIT,
								 g_bufferSizeOutBytes, AudioTrack.MODE_STREAM);
						 audioTrackJava.setStereoVolume(1.0f, 1.0f);				
						 // The marker callback tells native code how many ms passed between
						 // bleStartRecord arming the marker and playback reaching it; for example,
						 // armed at 1000 ms and reached at 1180 ms sends 180.
						 audioTrackJava.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
							 @Override
							 public void onPeriodicNotification(
									 AudioTrack track) {
							 }
							 
							 @Override
							 public void onMarkerReached(AudioTrack track) {
								 Jmsg2Cui(24, (int)(System.currentTimeMillis() - lstAudioMs));
								 
							 }
						 });
					 }
					 catch(Exception e){
						 e.printStackTrace();
					 }
					 }
				 }catch(Exception e){
				 }
				 Log.i(TAG, "InitAudioTrackThread, finish");
			 }
		 });
		 Trackthread.start();
     }

	
	/**
	 * Same teardown as StopAuioTrack.
	 */
	public static void StopAudioTrackThread(){
		Log.i(TAG, "StopAudioTrackThread");
		if(audioTrackJava!=null){
			audioTrackJava.stop();
			audioTrackJava.release();
			audioTrackJava = null;
		}
	}
	
	public static void StopAudioRecordThread(){
		Log.i(TAG, "StopAudioRecordThread");
		if (audioRecordJava != null) {
			if (Recording == 1) {
				audioRecordJava.stop();
			}
			audioRecordJava.release();
			audioRecordJava = null;		
		}
	}
   
   /**
    * SampleRate is in hundreds of Hz, so 441 opens at 44100 Hz. The field changes at once, but the
    * old recorder is stopped, replaced and started on a new thread, reusing g_bufferSizeInBytes
    * without rechecking the platform minimum.
    */
   public static void changeRecordSampleRate(int SampleRate){
	   if (SampleRate != BelnoliaGameLib.CurrentSamplerateRecord){
		   BelnoliaGameLib.CurrentSamplerateRecord = SampleRate;
			 new Thread(new Runnable(){
				 public void run(){
					 if (audioRecordJava != null){
							audioRecordJava.stop();
							audioRecordJava.release();
							audioRecordJava = null;
						}
					 	if (audioRecordJava == null){
							if(monoFlag ==1)
							 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, BelnoliaGameLib.CurrentSamplerateRecord * 100,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								g_bufferSizeInBytes);
							else
								 audioRecordJava = new AudioRecord(MediaRecorder.AudioSource.MIC, BelnoliaGameLib.CurrentSamplerateRecord * 100,
											AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
											g_bufferSizeInBytes);
							Log.i(TAG, "Start Rec 2");
							audioRecordJava.startRecording();
						}
				 }
			 }).start();	   
		   
	   }
   }
   
   /**
    * Returns the bytes AudioTrack.write accepted, or 0 with no track or on an exception; the frame
    * count is added before the write.
    */
   public static int audioCB(byte[] audio_data, int offsetInBytes, int sizeInBytes) {
	   if (audioTrackJava != null){
		   try{
			   // Counts frames of the stereo 16-bit track, whatever monoFlag says of the recorder;
			   // for example, 4096 bytes is 1024 frames. bleStartRecord uses this total as the
			   // playback marker.
			   audTrkFrame += sizeInBytes / 4;
				return audioTrackJava.write(audio_data, offsetInBytes, sizeInBytes);

		   }
		   catch(Exception e){
			   e.printStackTrace();
		   }
	   }
	   return 0;
   }
  
   
   /**
    * Fills pBuffer from index 0 with up to length bytes and returns what read returns, or 0 with
    * no recorder or on an exception.
    */
   public static int  audioRecordRead(byte[] pBuffer, int length){
	   if (audioRecordJava!=null){
		   try{
			   return audioRecordJava.read(pBuffer, 0, length);
		   }
		   catch(Exception e){
			   return 0;
		   }		   
	   }
	   return 0;  	   
   }
	
	 public static int AudioTrackPlay(int type){
		 if(audioTrackJava!=null){
			 // Zeroing the counter makes later marker positions count from this start.
			 audTrkFrame = 0;
			 audioTrackJava.play();
		 }
		 return 0;
	 }
	 public static int AudioTrackPause(int type){
		 if(audioTrackJava!=null){
			audioTrackJava.pause();
			}
		return 0; 
	 }
	 /**
	  * Records the mic to a new temp file rec_*.amr under ASSETS_DEST/Rec, whose path is kept in
	  * CurrentRecFilePath; any failure releases the recorder, and 0 is returned either way.
	  */
	 public static int MediaRecordStart(){

		 try{

		     mMediaRecorder = new MediaRecorder();
			 mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			 mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			 mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			 File mRecAudioPath = new File(Musictsu.ASSETS_DEST+"/Rec");
			 try {
					mRecAudioFile = File.createTempFile("rec_", ".amr", mRecAudioPath);
				} catch (Exception e) {
					e.printStackTrace();
					// createTempFile throws if the Rec directory is missing; rethrowing sends that
					// to the outer catch so the recorder is released.
					throw e;
				}
			 CurrentRecFilePath =  mRecAudioFile.getAbsolutePath();
			 mMediaRecorder.setOutputFile(CurrentRecFilePath);
			 mMediaRecorder.prepare();
			 mMediaRecorder.start();
		 }catch(Exception e){
			 Log.e("Karaoke", "Record Init Fail");
			 if (mMediaRecorder != null) mMediaRecorder.release();
			 mMediaRecorder = null;
		 }
		 return 0;
	 }
	 /**
	  * Stops and releases the recorder started by MediaRecordStart; exceptions are printed and 0
	  * is returned.
	  */
	 public static int MediaRecordEnd(){
		 try {
			if(mRecAudioFile != null){
				 mMediaRecorder.stop();
				 mMediaRecorder.release();
				 mMediaRecorder = null;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0; 
	 }

	 public static int jmpAdd(final String aFilePath) {
		 return s_jmplayer.add(aFilePath);
	 }

	public static void jmpPlay(final int fId) {
		s_jmplayer.play(fId);
	}

	public static void jmpRemove(final int fId) {
		s_jmplayer.removePlayer(fId);
	}

	public static void loadShortMedia(String filePath) {
		int ind = soundpl.load(filePath, 0);
		// The key is the map size before insertion, so clips are numbered 0, 1, 2 in load order;
		// playShortMedia takes that number.
		soundmp.put(soundmp.size(), ind);
	}

	public static void playShortMedia(int ind) {
		// Numbers at or past the loaded count are ignored; a clip plays at 0.8 volume on both
		// sides, priority 0, no loop, normal rate.
		if (ind < soundmp.size()) {
			soundpl.play(soundmp.get(ind), .8f, .8f, 0, 0, 1.0f);
		}
	}
	public static void AudioTrackFlush(){
		if (audioTrackJava != null){
			// Discards data written but not yet played.
			audioTrackJava.flush();
		}
	}
	
	/**
	 * Starts the BLE service's recording, then arms a marker at the frames written so far, so
	 * onMarkerReached fires once playback catches up with already queued audio; the timestamp lets
	 * it report that delay.
	 */
	public static void bleStartRecord(){
		
		if (Musictsu.mBluetoothLeService != null){
			Musictsu.mBluetoothLeService.startRecord();
		}
		if (audioTrackJava != null){
			Log.i(TAG, "bleStartRecord ["+audTrkFrame+" , "+audioTrackJava.getPlaybackHeadPosition()+"]");
			audioTrackJava.setNotificationMarkerPosition((int)audTrkFrame);
			lstAudioMs = System.currentTimeMillis();
		}
	}
	
	/**
	 * Only stops the BLE recording; the marker set by bleStartRecord stays armed.
	 */
	public static void bleStopRecord(){
		if (Musictsu.mBluetoothLeService != null){
			Musictsu.mBluetoothLeService.stopRecord();
		}
	}	
}
