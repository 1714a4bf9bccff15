/*
 * Checks the server for a newer Android build and downloads and installs it. The version reply
 * builds an UpdateManager and compares the server's "version" with the installed versionCode. If
 * the server's is newer, a confirm dialog appears; OK opens a progress dialog and starts a
 * background thread. That thread streams the file to external storage under download/VVTrip. It
 * posts progress and completion to a Handler, which updates the bar and then calls installAPK.
 * installAPK hands the file to the system installer only if its package name and signatures match
 * the installed app.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.Dialog;
import com.meldalix.vvtrip.listener.Dialog1Listener;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no layout of its own. It asks the server for the latest Android version and then only shows
 * dialogs. Every path without an update, a failed download and cancelling finish it.
 */
public class CheckUpdateActivity extends Activity implements JSONObjectRequestListener, Dialog1Listener {

	/**************************************************************变量**************************************************************/
	private UpdateManager mUpdateManager;
	/**************************************************************重写父类**************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		APICall.getInstance().help_get_android_version(this);
	}
	/**************************************************************内部类**************************************************************/
	public class UpdateManager {
		/**************************************************************常量**************************************************************/
		private final static int DOWNLOADING = 1;
		private final static int DOWNLOADFINISHED = 2;
		/**************************************************************变量**************************************************************/
		private Context mContext;
		/**
		 * Written by the download thread and read in handleMessage when the bar is redrawn.
		 */
		private int progress;
		/**
		 * Set by the cancel button. The loop checks it only after each chunk is written, so a
		 * cancel takes effect after the current 1024-byte chunk.
		 */
		private boolean mCancelDownload;
		private String mUrl;
		private String mSavePath;
		/**************************************************************控件**************************************************************/
		private ProgressBar mDownloadPbar;
		private TextView mCancelTextView;
		private AlertDialog mDownloadDialog;
		/**************************************************************Handler**************************************************************/
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {     
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOADING:
					mDownloadPbar.setProgress(progress);
					break;
				case DOWNLOADFINISHED:
					installAPK();
					break;
				default:
					break;
				}
			}
		};
		/**************************************************************自定义内部类**************************************************************/
		private class DownloadAPKThread extends Thread {
			@Override
			public void run() {
				try {
					// Without mounted storage nothing is downloaded and the thread goes straight
					// to dismissing the dialog.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						String sdpath = Environment.getExternalStorageDirectory() + "/";
						mSavePath = sdpath + "download";
						URL url = new URL(mUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						File file = new File(mSavePath);
						if (!file.exists()) {
							file.mkdir();
						}
						// same file name that installAPK() looks for
						File apkFile = new File(mSavePath, "VVTrip");
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						byte buf[] = new byte[1024];
						do {
							int numread = is.read(buf);
							count += numread;
							// Percentage of the reported content length read so far. For example,
							// 512000 of 1024000 bytes gives 50.
							progress = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWNLOADING);
							// A read of zero or fewer bytes marks the end of the stream. The
							// finish message is sent and the loop exits without writing.
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWNLOADFINISHED);
								break;
							}
							fos.write(buf, 0, numread);
						} while (!mCancelDownload);
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					CheckUpdateActivity.this.finish();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed download leaves nothing to show: the layout-less screen ends.
					CheckUpdateActivity.this.finish();
				}
				// Reached after a finished download, a cancel, unmounted storage and a caught
				// exception alike.
				mDownloadDialog.dismiss();
			}
		}
		/**************************************************************自定义私有方法**************************************************************/
		private void downloadAPK() {
			new DownloadAPKThread().start();
		}
		/**
		 * Does nothing if the file is missing. A file that fails the signature check is deleted
		 * and the screen ends without installing.
		 */
		private void installAPK() {
			File apkfile = new File(mSavePath, "VVTrip");
			if (apkfile.exists()) {
				if (!hasInstalledSignature(apkfile)) {
					apkfile.delete();
					CheckUpdateActivity.this.finish();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI with the package-archive MIME type asks the system to open the APK in
				// its installer.
				intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
				mContext.startActivity(intent);
				CheckUpdateActivity.this.finish();
			}
		}
		/**
		 * Returns true only when the archive parses, has signatures, and names this app's package,
		 * and its signature array equals the installed one element by element. Any exception
		 * returns false.
		 */
		private boolean hasInstalledSignature(File apkFile) {
			try {
				PackageManager manager = mContext.getPackageManager();
				PackageInfo archive = manager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				if (archive == null || archive.signatures == null || !mContext.getPackageName().equals(archive.packageName)) {
					return false;
				}
				PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
				return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
			} catch (Exception e) {
				return false;
			}
		}
		/**************************************************************公有方法**************************************************************/
		public UpdateManager(Context mContext, String mUrl) {
			this.mContext = mContext;
			this.mUrl = mUrl;
		}
		/**
		 * Returns 0 if the lookup fails, so any positive server version then counts as newer.
		 */
		public int getVersionCode() {
			int versionCode = 0;
			try {
				PackageManager manager = mContext.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
				versionCode = info.versionCode;
			}catch (Exception e) {}
			return versionCode;
		}
		public void showUpdateDialog() {
			String title = mContext.getResources().getString(R.string.soft_update_title);
			String info = mContext.getResources().getString(R.string.soft_update_info);
			// The Dialog1Listener callbacks below ignore their dialog argument, so the id 0 passed
			// here does not tell dialogs apart.
			Dialog.showDialog1(mContext, title, info, 0);
		}
		public void showDownloadDialog() {
			// The custom layout is set on the window after show(), so it replaces the dialog's
			// default content. The views are looked up from that window afterwards.
			mDownloadDialog = new AlertDialog.Builder(mContext).create();
			mDownloadDialog.show();
			Window window = mDownloadDialog.getWindow();
			window.setContentView(R.layout.dialog_download);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			mDownloadPbar = (ProgressBar) window.findViewById(R.id.dialog_download_progress);
			mCancelTextView = (TextView) window.findViewById(R.id.dialog_download_cancel);
			mCancelTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag stops the download loop. Dismissing and finishing happen at once,
					// without waiting for the thread.
					mCancelDownload = true;
					mDownloadDialog.dismiss();
					CheckUpdateActivity.this.finish();
				}
			});
			// The download starts as soon as the progress dialog is up, so the bar fields are set
			// before the first progress message arrives.
			downloadAPK();
		}
	}
	/**************************************************************回调监听**************************************************************/
	//JSONObjectRequestListener
	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String method) {
		try {
			if (response.getString("status").equals("success")) {
				JSONObject items = response.getJSONObject("items");		
				mUpdateManager = new UpdateManager(CheckUpdateActivity.this, items.getString("android_url"));
				// Compares the server's integer "version" with the installed versionCode. For
				// example, 12 against 11 shows the update prompt, while 11 against 11 shows the
				// no-update toast and finishes.
				if (items.getInt("version") > mUpdateManager.getVersionCode()) {
					mUpdateManager.showUpdateDialog();
				} else {
					Toast.makeText(CheckUpdateActivity.this, getString(R.string.soft_update_no), Toast.LENGTH_LONG).show();
					CheckUpdateActivity.this.finish();
				}
			} else {
				// A non-success status goes to the failure path with the server's "msg", or an
				// empty string when it is absent.
				onJSONObjectRequestFailed(response.optString("msg"), method);
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}
	
	@Override
	public void onJSONException(JSONException e, String method) {
		Toast.makeText(CheckUpdateActivity.this, getString(R.string.soft_update_no), Toast.LENGTH_LONG).show();
		CheckUpdateActivity.this.finish();
	}
	
	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(CheckUpdateActivity.this, getString(R.string.soft_update_no), Toast.LENGTH_LONG).show();
		CheckUpdateActivity.this.finish();
	}
	
	//Dialog1Listener
	@Override
	public void onOkClicked(int dialog) {
		// Relies on mUpdateManager having been created in onJSONObjectRequestSucceed before the
		// confirm dialog was shown.
		mUpdateManager.showDownloadDialog();
	}
	
	@Override
	public void onCancelClicked(int dialog) {
		CheckUpdateActivity.this.finish();
	}
}
