package com.belnolia.BelnoliaStandard;

import android.content.Context;
import android.util.Log;

/**
 * Holds the storage-detect flag and the storage object built from it. The storage exists only
 * after BelnoliaStandardInit2 runs with type 0 or 2.
 */
public class BelnoliaStandard   {
	
	public static String[] Suppliers = {"MTK","MSTAR","AML"};
	public static String[] Customers = {"SkyWorth","Haier","Hisense","TCL"};
	public static String[] Platforms = {"Android","Android22","Android23","Android40"};
	public static String[] PlatType = {"Phone","PAD","TV"};
	public static final int StorageDetectClose  = -1;
	public static final int StorageDetectNormal = 0;
	private Context mcontext2 = null;
	private String mplatform = "";
	private int musbflag = StorageDetectClose;
	private String TAG="BelnoliaStandard";
	private BelnoliaStorage mBelnoliaStorage=null;
	
	public BelnoliaStandard(String Platformstr,  int nUseAPPControl, int musbflag1){
		mplatform = Platformstr;
		musbflag = musbflag1;
		Log.i(TAG, "BelnoliaStandard");
	}
	
	public void BelnoliaStandardInit2(Context context,int nFlag){
		Log.i(TAG, "BelnoliaStandardInit2 type = "+nFlag);
		mcontext2 = context;
		// StorageDetectClose (-1) blocks storage creation, so mBelnoliaStorage stays null unless the
		// flag is 0 or higher.
		if(musbflag >= 0){
			if(nFlag == 0 || nFlag == 2)
				mBelnoliaStorage = new BelnoliaStorage(mcontext2,mplatform,2);
		}
	}
	
	public void BelnoliaStandardUnInit(){
		Log.i(TAG, "BelnoliaStandardUnInit");
		if (musbflag >= 0) {
			// storage only exists if Init2 was called with a matching type
			if (mBelnoliaStorage != null)
				mBelnoliaStorage.BelnoliaStorageUnInit(0);
			// Once closed, a later BelnoliaStandardInit2 on this instance builds no storage.
			musbflag = StorageDetectClose;
		}
	}
	
	/**
	 * Only types 0 and 2 are torn down, the same types BelnoliaStandardInit2 builds storage for.
	 * This passes 1 where BelnoliaStandardUnInit passes 0.
	 */
	public void BelnoliaStandardUnInit2(int nFlag){
		Log.i(TAG, "BelnoliaStandardUnInit type = "+nFlag);	
		if (musbflag >= 0) {
			if(nFlag == 0 || nFlag == 2)
			{
				if (mBelnoliaStorage != null)
					mBelnoliaStorage.BelnoliaStorageUnInit(1);
				musbflag = StorageDetectClose;
			}
		}
	}
	
	
}
