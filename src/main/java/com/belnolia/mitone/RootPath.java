/*
 * Every path getter returns Musictsu.ASSETS_DEST whatever its argument. GetUsbLeftSpace computes
 * free space as block size times available blocks, divided by 1000.
 */
package com.belnolia.mitone;

import android.os.StatFs;

import java.io.File;

public class RootPath {
	public static String GetPath(String SecondRootPath) {
		return Musictsu.ASSETS_DEST;
	}
	public static String GetPath() {
		return Musictsu.ASSETS_DEST;
	}
	
	public static String GetResPath(long LeftSpace){
		return Musictsu.ASSETS_DEST;
	}
	
	private static long GetUsbLeftSpace(File path){
		StatFs statFs = new StatFs(path.getPath());
		long blocSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return (blocSize * availableBlocks)/1000;
	}
}
