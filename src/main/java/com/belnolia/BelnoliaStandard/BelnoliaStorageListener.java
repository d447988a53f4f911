package com.belnolia.BelnoliaStandard;

/**
 * Receives storage device events. Each Add call carries one BelnoliaStorage.StorageInfo.
 */
public interface BelnoliaStorageListener {
	abstract void  BelnoliaStorageDeviceStart();
	abstract void  BelnoliaStorageDeviceAdd(BelnoliaStorage.StorageInfo storageinfo);
	abstract void  BelnoliaStorageDeviceEnd();
}
