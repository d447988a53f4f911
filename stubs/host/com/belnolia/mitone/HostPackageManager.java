/*
 * Stand-in for the phone's package manager, on Robolectric's: an archive's signatures are its
 * signing certificates, read as a phone reads them (MusictsuHost.signatures); Robolectric parses
 * the rest, and can't read signatures, so it isn't asked for them. Named in robolectric.properties.
 */
package com.belnolia.mitone;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			info.signatures = MusictsuHost.signatures(new File(archiveFilePath));
		}
		return info;
	}
}
