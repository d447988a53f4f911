/*
 * Shared keys, action names and settings used across the app, kept as static fields. The fields
 * marked final are fixed. The others can be reassigned at run time, and because they are static,
 * one change is seen by all code in the process.
 */
package com.belnolia.esp;

public class Constants 
{
	public static final String WIFI_KARAOKE    = "wifi_karaoke";
	public static String KEEP_DEVICE_NAME      = "KeepDeviceName";
	public static String BLUENAME_KEY          = "walkaraoke";
	public static String WIFI_EXTRANET         = "wifiExtranet";
	public static String WIFI_EXTRANET_SSID    = "wifiExtraNetSSID";
	
	public static String ACTION_PAUSE          = "ACTION_PAUSE";
	public static String ACTION_START          = "ACTION_START";
	public static String ACTION_NEXT           = "ACTION_NEXT";
	public static String ACTION_PLAY           = "ACTION_PLAY";
	public static String ACTION_STOP           = "ACTION_STOP";
	public static String LOCALSONG_PLAYTYPE    = "ACTION_STATUS_BAR";
	public static String PACKAGE_NAME          = "com.belnolia";
	
	/**
	 * GAP, GAPS and MUK_VOLUME are non-final ints, so their values here are only starting values.
	 */
	public static int GAP                      = 30;
	public static int GAPS                     =  3;
	
	public static int MUK_VOLUME               = 0;
	
	public static String FLAG_SETMEDIASESSION  = "SettingsSetMediaSession";
	public static String FLAG_WIFICHANGE       = "wifiChangeToComple";
	
	public static final String SWITCH_RECORD   = "record_switch";
	public static final String SWITCH_BG       = "song_switch";
	
	public static final String TAG_LAST_SONG_POS      = "TAG_LAST_SONG_POSITION";
	public static final String TAG_LAST_SONG_TIME_POS = "TAG_LAST_SONG_TIME_POSITION";
	public static  String FLAG_SETTING_YOUTUBE = "YouTubeFlag";
	public static  String HOTIP = "192.168.4.1";
	public static  String FIRSTIN = "isFirstIn";
}
