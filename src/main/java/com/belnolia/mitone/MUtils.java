package com.belnolia.mitone;

import java.io.File;

public class MUtils {
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
