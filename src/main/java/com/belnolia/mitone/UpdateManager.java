/*
 * Checks a server for newer versions of the app or of a book data file, shows Android dialogs
 * about them, and downloads and applies the chosen update. Each check fetches an XML URL on a
 * worker thread and parses it into VersionInfo entries. Only entries whose verCode beats the
 * current version are kept in the shared info array, and UI work is posted back through handler.
 * The dialogs read info[0]. The download picks its target from downloadFlag, then installs the APK
 * after a signature check or notifies BelnoliaGameLib for books. Cancelling sets the isIntercept
 * flags and runs onStopListener.
 */
package com.belnolia.mitone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateManager {
	private final String TAG = "UpdateManager";
	/**
	 * Both file names resolve under getExternalFilesDir(null); the cancel handler, the download
	 * thread and installApk each rebuild the same paths, so they must stay in step.
	 */
	private final String UpdateFile = "musictsu_update.apk";
	private final String BooksFile = "books.pdb";

	private Context mContext;
	private ProgressBar progressBar;
	private TextView tlog;
	/**
	 * Written by worker threads and read by dialogs on the handler thread; after filtering it
	 * holds only newer entries, and index 0 is the one shown and downloaded.
	 */
	private VersionInfo[] info = null;
	private final String SoftwareVersionXML; // software version information xml
	private final String BooksVersionXML; // books version information xml

	private boolean isInterceptCheck = false; // check version
	private boolean isInterceptDownload = false; // download file
	private int progress = 0;
	/**
	 * Only the value 1 selects the APK; any other value, including 0, falls through to the books
	 * file and title.
	 */
	private int downloadFlag = 0; // 0-----未开始, 1--- download software, 2 ...download books

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs UpdateManager, so
	 * that must be a Looper thread, typically the main one, for posted dialog code to run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs whenever a dialog is cancelled or declined, and also after a finished or failed
	 * download, because those paths call dlg.cancel(), which fires the cancel listener.
	 */
	private Runnable onStopListener = null;

	public UpdateManager(Context context, String SoftwareXML, String BooksXML) {
		this.mContext = context;
		this.SoftwareVersionXML = SoftwareXML;
		this.BooksVersionXML = BooksXML;
	}

	public void setOnStopListener(Runnable r) {
		onStopListener = r;
	}

	public void checkUpdate() {
		showCheckingDialog();
	}

	//在更新时显示"还有更新"，然后点开后可以显示新版本信息，点击确定后可以下载
	public void checkUpdateInBackground() {

        Runnable foundUpdateInBackground = new Runnable() {
            @Override
            public void run() {
                showUpdateDialog();
            }
        };

        //找到书本更新时
        Runnable foundBooksInBackground = new Runnable() {
            @Override
            public void run() {
                showBooksDialog();
            }
        };

		// Waits 3 s, then checks software first; books are checked only when the software list
		// arrived, the package lookup succeeded and nothing was newer (nextflag), so a failed
		// software fetch skips the books check.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
			    boolean nextflag = false;
                try {
                    Thread.sleep(3000);
                }
                 catch (InterruptedException e) {
                    e.printStackTrace();
                }

				info = getVersionInfoFromServer(SoftwareVersionXML);
				if (info != null && info.length != 0) {
					try {
						PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
						int curCode = pi.versionCode;
						//info.verCode > curCode, newer softwareversion apk exist
						ArrayList<VersionInfo> info_software = new ArrayList<VersionInfo>();
						// Example: installed versionCode 12 and server codes [11, 13, 14] give
						// info = [13, 14]; server order is kept, so the dialog shows 13, the first
						// newer entry in the XML.
						for (int n = 0; n < info.length; n++) {
							if (info[n].verCode > curCode) {
								info_software.add(info[n]);
							}
						}
						if (info_software.size() > 0) {
							Log.i(TAG, "show update dialog 1");
							// info is replaced before posting so showUpdateDialog sees only the
							// filtered entries.
							info = info_software.toArray(new VersionInfo[0]);
							// 软件版本有更新, 显示更新销
							handler.postDelayed(foundUpdateInBackground, 500);
						}
                        else
						    nextflag = true;
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				if (nextflag && BooksVersionXML != null) {
					info = getVersionInfoFromServer(BooksVersionXML);
					if (info != null && info.length != 0) {
						// The value returned for the arguments 15 and 1 is used as the installed
						// books version in the comparison below.
						int curVersion = BelnoliaGameLib.Jmsg2Cui(15, 1);

                        ArrayList<VersionInfo> info_books = new ArrayList<VersionInfo>();
                        for (int m = 0; m < info.length; m++) {
                            if (info[m].verCode > curVersion) {
                                info_books.add(info[m]);
                            }
                        }
						if (info_books.size() > 0) {
							Log.i(TAG, "show update dialog 2");
							info = info_books.toArray(new VersionInfo[0]);
							handler.postDelayed(foundBooksInBackground, 500);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Returns null when the URL is malformed or the connection fails; otherwise returns whatever
	 * the parser gives, which may be an empty array.
	 */
	private VersionInfo[] getVersionInfoFromServer(String xml) {
		URL url = null;
		try {
			url = new URL(xml);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		VersionInfo[] vinfo = null;
		if (url != null) {
			try {
				urlConn = (HttpURLConnection) url.openConnection();
				vinfo = XMLParserUtil.getUpdateInfo(urlConn.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConn != null) urlConn.disconnect();
			}
		}
		return vinfo;
	}

	/**
	 * The two posted runnables both test isInterceptCheck, so nothing appears if the user
	 * cancelled while the fetch ran. toastTips uses cancel(), which fires the cancel listener and
	 * runs onStopListener; alertUpdate uses dismiss(), which does not, so the flow carries on into
	 * the update dialog.
	 */
	private void showCheckingDialog() {
		isInterceptCheck = false;
		Builder builder = new Builder(mContext);
		builder.setTitle("版本更新");
		builder.setMessage("正在检测新版本...");
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(false);
		// The cancel button, back key and toastTips all reach this listener, because each ends in
		// cancel().
		dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isInterceptCheck = true;
				if (onStopListener != null) onStopListener.run();
			}
		});

		Runnable toastTips = new Runnable() {
			@Override
			public void run() {
				if (!isInterceptCheck) {
					dlg.cancel();
                    BelnoliaToast.makeText(mContext, "没有可用的更新", Toast.LENGTH_LONG).show();
				}
			}
		};
		Runnable alertUpdate = new Runnable() {
			@Override
			public void run() {
				if (!isInterceptCheck) {
					dlg.dismiss();
					showUpdateDialog();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				info = getVersionInfoFromServer(SoftwareVersionXML);

				if (info == null || info.length == 0) {
					handler.postDelayed(toastTips, 500);
					return;
				}
				try {
					// If this lookup throws, nothing is posted and the checking dialog stays open
					// until the user cancels it.
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					int curCode = pi.versionCode;
					Log.i(TAG, "CurVerCode, " + curCode);
					ArrayList<VersionInfo> info_newer = new ArrayList<VersionInfo>();
					for (int n = 0; n < info.length; n++) {
						Log.i(TAG, info[n].toString());
						if (info[n].verCode > curCode) { // 服务器版本比当前版本新则需要更新
							info_newer.add(info[n]);
						}
					}
					if (info_newer.size() == 0) {
						handler.postDelayed(toastTips, 500);
					} else {
						info = info_newer.toArray(new VersionInfo[0]);
						handler.postDelayed(alertUpdate, 500);
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * canRequestPackageInstalls exists only from API 26, which is why the caller guards it with
	 * SDK_INT >= 26.
	 */
	private boolean isHasInstallPermissionWithO(Context context) {
		if (context == null) {
			return false;
		}
		return context.getPackageManager().canRequestPackageInstalls();
	}

	/**
	 * The context must be an Activity; the result comes back to its onActivityResult with
	 * Musictsu.REQUEST_CODE_APP_INSTALL.
	 */
	private void startInstallPermissionSettingActivity(Context context) {
		if (context == null) {
			return;
		}
        //注意这个是8.0新API
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        ((Activity) context).startActivityForResult(intent, Musictsu.REQUEST_CODE_APP_INSTALL);
	}


	/**
	 * 显示软件更新对话框, 需要时先请求未知来源安装权限
	 * 
	 */
	private void showUpdateDialog() {
		// On API 26+ without install permission, only the settings prompt is shown and the update
		// dialog is skipped, so the user has to check again afterwards.
		boolean showAppRequestDialog = false;

        if (Build.VERSION.SDK_INT >= 26) {
			boolean hasInstallPermission = isHasInstallPermissionWithO(mContext);
			if (!hasInstallPermission) {
				showAppRequestDialog = true;

                String verMsg = "检测到新版本,请允许未知来源安装,而后重启应用";
                Builder builder = new Builder(mContext);
                builder.setTitle("软件升级");
                builder.setMessage(verMsg);
                // 前往设置
                builder.setPositiveButton("前往设置", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startInstallPermissionSettingActivity(mContext);
                    }

                });
                // 稍后更新
                builder.setNegativeButton("以后再说", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (onStopListener != null) onStopListener.run();
                    }

                });

                final AlertDialog dlg = builder.show();
                dlg.setCanceledOnTouchOutside(false);

			}
		}
		if (!showAppRequestDialog) {
			LayoutInflater inflater = LayoutInflater.from(mContext);

			// 获取布局
			View v = inflater.inflate(R.layout.update_list, null);

	        String verMsg = "检测到新版本" + info[0].verString + ", 是否更新?";
			Builder builder = new Builder(mContext);
			builder.setTitle("软件升级");
			builder.setMessage(verMsg);
			builder.setView(v);

			// 获取更新内容
			tlog = v.findViewById(R.id.text_view_log);
            tlog.setText(info[0].verLog);

			// 更新
			builder.setPositiveButton("下载", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					//显示downloadDialog
					downloadFlag = 1;
					// Set before showDownloadDialog because that method reads the flag for its
					// title and target file.
					showDownloadDialog();
				}

			});
			// 稍后更新
			builder.setNegativeButton("以后再说", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (onStopListener != null) onStopListener.run();
				}

			});

			final AlertDialog dlg = builder.show();
			dlg.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * 用于显示书本更新消息
	 * 
	 */
	private void showBooksDialog() {
		// Uses the same layout and flow as the software dialog, but sets downloadFlag to 2 so the
		// download writes the books file.
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// 获取布局
		View v = inflater.inflate(R.layout.update_list, null);

        String verMsg = "检测到新书本" + info[0].verString + ", 是否更新?";
        Builder builder = new Builder(mContext);
        builder.setTitle("书本更新");
        builder.setMessage(verMsg);
        builder.setView(v);

        // 获取更新内容
        tlog = v.findViewById(R.id.text_view_log);
        tlog.setText(info[0].verLog);

		// 更新
		builder.setPositiveButton("下载", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				//显示downloadDialog
				downloadFlag = 2;
				showDownloadDialog();
			}

		});
		// 稍后更新
		builder.setNegativeButton("以后再说", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (onStopListener != null) onStopListener.run();
			}

		});

		final AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(false);
	}

	/**
	 * APK download dialog
	 * 
	 */
	private void showDownloadDialog() {
		// prevent the mobile phone from sleep
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Released only in the dialog's cancel listener, which fires on user cancel, on completion
		// and on an IOException, since each of those cancels dlg.
		WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, Musictsu.class.getName());
		wakeLock.acquire();
		isInterceptDownload = false;

		Builder builder = new Builder(mContext);

        if (downloadFlag == 1) {
            builder.setTitle("版本更新中...");
        } else {
            builder.setTitle("书本更新中...");
        }

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_progress, null);
		progressBar = v.findViewById(R.id.pb_update_progress);

		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "cancel clicked in download file ");

				// Deletes any partial file, then dialog.cancel() fires the listener, which sets
				// isInterceptDownload so the worker stops after its current chunk.
				String filePath;
				if (downloadFlag == 1) {
					filePath = mContext.getExternalFilesDir(null) + "/" + UpdateFile;
				} else {
					filePath = mContext.getExternalFilesDir(null) + "/" + BooksFile;
				}

				Log.i(TAG, "stop download file " + filePath);
				File dbfile = new File(filePath);
				dbfile.delete();

				dialog.cancel();
			}
		});

		final AlertDialog dlg = builder.show();
		dlg.setOnCancelListener(new OnCancelListener() { // stop download file

			@Override
			public void onCancel(DialogInterface dialog) {
				wakeLock.release();
				isInterceptDownload = true;
				if (onStopListener != null) onStopListener.run();
			}
		});
		dlg.setCanceledOnTouchOutside(false);

		// 下载文件
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					URL url = new URL(info[0].downloadURL);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// only to get length of the file
					int length = conn.getContentLength();

					InputStream is = conn.getInputStream();

					String downloadFile;
					if (downloadFlag == 1) {
						downloadFile = mContext.getExternalFilesDir(null) + "/" + UpdateFile;
					} else {
						downloadFile = mContext.getExternalFilesDir(null) + "/" + BooksFile;
					}

					File ApkFile = new File(downloadFile);
					FileOutputStream fos = new FileOutputStream(ApkFile);

					int count = 0;
					byte[] buf = new byte[1024];

					while (true) {
						int numRead = is.read(buf);
						// Example: length 2048 and two 1024-byte reads give count 2048 and
						// progress 100.
						count += numRead;
						progress = (int) (((float) count / length) * 100);

						handler.post(new Runnable() {
							public void run() {
								progressBar.setProgress(progress);
							}
						});

						// read returns -1 at end of stream; completion work is posted to the
						// handler thread and the loop exits without writing.
						if (numRead <= 0) { // 下载完成

							handler.post(new Runnable() {
								public void run() {
									// Cancelling here fires the cancel listener, which releases
									// the wake lock and runs onStopListener before the install or
									// books step runs.
									dlg.cancel();

									Log.i(TAG, "finish download file " + downloadFlag);
									if (downloadFlag == 1) {
										installApk(); // install apk
									} else {
										String filePath = mContext.getExternalFilesDir(null) + "/" + BooksFile;
										File dbfile = new File(filePath);
										if (dbfile.exists()) {
											// The exists() check ensures BelnoliaGameLib is
											// notified only when the books file is present; the
											// 300 ms sleep runs on the handler thread before the
											// toast.
											BelnoliaGameLib.Jmsg2Cui(10, 0);
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
                                            BelnoliaToast.makeText(mContext, "完成数据更新！", Toast.LENGTH_LONG).show();
										}
									}
								}
							});
							break;
						}
						fos.write(buf, 0, numRead);

						// The flag is checked after each write, so a cancel takes effect within
						// one 1024-byte chunk.
						if (isInterceptDownload) { // stop 
							break;
						}
					}
					fos.close();

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Cancelling through the handler lets the cancel listener release the wake
					// lock after a network or file error.
					handler.post(new Runnable() {
						public void run() {
							dlg.cancel();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * install new app
	 * 
	 */
	private void installApk() {
		// Refuses to launch the installer unless the file exists and passes
		// isSignedLikeInstalledApp; a mismatching APK is deleted first.
		Intent i = new Intent(Intent.ACTION_VIEW);
		String filePath = mContext.getExternalFilesDir(null) + "/" + UpdateFile;
		File apkfile = new File(filePath);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeInstalledApp(apkfile)) {
			Log.i(TAG, "downloaded apk does not match installed package signature");
			apkfile.delete();
			return;
		}
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(mContext, "com.belnolia.mitone.fileprovider", apkfile);
			i.setDataAndType(uri, "application/vnd.android.package-archive");
		} else {
			i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		}
		mContext.startActivity(i);
	}

	/**
	 * Accepts the archive only if it parses, has this app's package name, has at least one
	 * signature, and its signature array equals the installed one; Arrays.equals compares element
	 * by element, so count and order must match.
	 */
	private boolean isSignedLikeInstalledApp(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] a = archive.signatures;
			Signature[] b = installed.signatures;
			if (a == null || b == null || a.length == 0) {
				return false;
			}
			return Arrays.equals(a, b);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fields default to empty strings and 0, so an entry missing a child tag still compares and
	 * prints.
	 */
	static class VersionInfo {
		public String downloadURL = "";
		public String verString = "";
		public String verLog = "";
		public int verCode = 0;

		@Override
		public String toString() {
			return "verCode=" + verCode + ", verString=" + verString + ", verLog=" + verLog + ", url=" + downloadURL;
		}
	}

	static class XMLParserUtil {
		public static VersionInfo[] getUpdateInfo(InputStream is) {
			XmlPullParserFactory factory;
			VersionInfo[] info = null;
			VersionInfo vinfo; // default version information
			ArrayList<VersionInfo> vinfolist = new ArrayList<VersionInfo>(); // version information list
			// Index of the entry opened most recently; child tags fill vinfolist.get(cur).
			int cur = -1; // the index of current version 
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(is, "UTF-8");

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT: {
						break;
					}
					case XmlPullParser.START_TAG: {
						// A tag named exactly "version" is ignored, while any other tag starting
						// with "version", such as version1 and version2, opens a new entry. A
						// child tag that appears before any entry makes the method return null.
						if (xpp.getName().equals("version")) // old format
						{
						} // default version information situation - only one
						else if (xpp.getName().startsWith("version")) // multi-version
						{
							// ini the default version information to default
							vinfo = new VersionInfo();
							vinfolist.add(vinfo);
							cur++;
						} else if (xpp.getName().equals("URL")) {
							if (cur < 0) return null; // is not the multi-version
							String url = xpp.nextText();
							// get version list of the current default version information  
							vinfolist.get(cur).downloadURL = url;
						} else if (xpp.getName().equals("VerString")) {
							if (cur < 0) return null; // is not the multi-version
							String ver = xpp.nextText();
							// get version list of the current default version information 
							vinfolist.get(cur).verString = ver;
						} else if (xpp.getName().equals("VerCode")) {
							if (cur < 0) return null; // is not the multi-version
							// A non-numeric VerCode makes parseInt throw NumberFormatException,
							// which the catches below do not handle.
							int verCode = Integer.parseInt(xpp.nextText());
							// get version list of the current default version information 
							vinfolist.get(cur).verCode = verCode;
						} else if (xpp.getName().equals("VerLog")) {
							if (cur < 0) return null; // is not the multi-version
							String log = xpp.nextText();
							// get version list of the current default version information  
							vinfolist.get(cur).verLog = log;
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						break;
					}
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// After an XML or IO error the loop ends early, and the entries collected so far are
			// still returned.
			info = vinfolist.toArray(new VersionInfo[0]);
			return info;
		}
	}
}
