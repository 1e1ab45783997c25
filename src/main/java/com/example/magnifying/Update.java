/*
 * Gates a self-update on runtime permissions before installing or downloading the new APK.
 * startUpdateCheck asks for storage permissions on API 23+ and the install-unknown-apps permission
 * on API 26+, returning whenever one is missing; onRequestPermissionsResult and onActivityResult
 * re-enter it after the user acts, or give up through onUpdateResult("fail"). onUpdateResult("ok")
 * sets AppInfo.updating, then installs a matching downloaded APK or starts ApkDownloadTask, and
 * either result finishes the screen after a delay.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.util.PrefsHelper;
import app.scan.ActivityHolder;
import app.scan.ApkDownloadTask;
import app.scan.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Update extends Activity 
{
	public TextView statusView;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update);
		statusView = findViewById(R.id.textView1);
		statusView.setVisibility(View.INVISIBLE);
		// An update already in progress or a missing download path closes this screen at once
		// through the fail path.
		if(AppInfo.updating)
		{
			onUpdateResult("fail");
			return;
		}
		if(TextUtils.isEmpty(AppInfo.downloadPath))//没有新版本下载地址
		{
			onUpdateResult("fail");
			return;
		}
		startUpdateCheck();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try 
		{
			super.onActivityResult(requestCode, resultCode, data);
			
			// Result codes are checked before request codes: result 1 opens this app's details
			// settings (request 20) and result 30 retries the whole check.
			if (resultCode == 1) 
			{
				Intent intent = new Intent (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); 
				Uri uri = Uri.parse("package:" + getPackageName()); 
				intent.setData(uri); 
				startActivityForResult(intent,20);
				return;
			}
			if(resultCode == 30){//8.0安装应用
				startUpdateCheck();
				return;
			}
			switch (requestCode) 
			{
			case 1: //权限设置窗口返回
				onUpdateResult("fail");
				break;
				
			case 10: //安卓8.0以上跳转到应用安装设置窗口返回
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Still not allowed: a dialog offers settings again; otherwise the check
					// restarts and now passes the install gate.
					if(!getPackageManager().canRequestPackageInstalls()){//不允许
						PrefsHelper.showDialog(Update.this, getString(R.string.MessageTitle),
								getString(R.string.APP_INSTALL), getString(R.string.setpermission), "取消", 1, "", 30);
						return;
					}
					startUpdateCheck();
				}
				break;
				
			case 20: //权限设置窗口返回
				startUpdateCheck();
				break;

			case 30:
				onUpdateResult("fail");
				break;
			
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception while handling a result closes the screen through the fail path.
			onUpdateResult("fail");
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 1: {
			boolean allGot = true;//所有权限都有
			// An empty grantResults leaves allGot true and retries the check, which requests again
			// if permissions are still missing.
			for(int result :grantResults)
			{
				if(result == PackageManager.PERMISSION_DENIED)
				{
					allGot = false;
					break;
				}
			}
			if(allGot)
			{
				startUpdateCheck();
			}
			else
			{
				boolean showRequestPermission = true;
				for(String p:permissions)
				{
					// shouldShowRequestPermissionRationale is false when the user chose not to be
					// asked again; then only a settings dialog can help, otherwise the screen just
					// fails.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Update.this, p))
					{
						showRequestPermission = false;
						break;
					}
				}
				if(!showRequestPermission)
				{//禁止了权限
					PrefsHelper.showDialog(Update.this, getString(R.string.MessageTitle),
							getString(R.string.WRITE_EXTERNAL_STORAGE_no), getString(R.string.setpermission), "取消", 1, "", 1);
					return;
				}
				onUpdateResult("fail");
			}
		}
			break;
			
		default:
			break;
		}
	}
	
	public final void startUpdateCheck()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
			boolean allGot = true;//所有权限都有
			List<String> missing = new ArrayList<String>();
			// Only missing permissions are requested, e.g. if only WRITE is absent the array holds
			// that one; the answer arrives in onRequestPermissionsResult with code 1 while this
			// returns to wait.
			for(String p:permissions)
			{
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				{
					missing.add(p);
				}
			}
			if(missing.size() != 0)
			{
				allGot = false;
				permissions = new String[missing.size()];
				missing.toArray(permissions);
				requestPermissions(permissions, 1);
			}
			if(!allGot)//没有授予权限
				return;
		}
		
		// Its settings screen returns to onActivityResult with request 10.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			if(!getPackageManager().canRequestPackageInstalls()) 
			{//不允许,就去设置页面打开允许
				Intent intent = new Intent();
				intent.setData(Uri.parse("package:"+getPackageName()));
				intent.setAction(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				Update.this.startActivityForResult(intent, 10);
				return;
			}
		}
		onUpdateResult("ok");
	}
	
	public final void onUpdateResult(String result)
	{
		// The fail path closes after 1 ms; the ok path keeps the status text up to 2000 ms before
		// closing.
		int delayed = 1;
		if(result.equals("ok"))
		{
			delayed = 2000;
			statusView.setVisibility(View.VISIBLE);
			Activity activity = PrefsHelper.currentActivity;
			AppInfo.updating = true;
			String url = activity.getString(R.string.app_url) + AppInfo.downloadPath;
			boolean mounted = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
			File apkDir = null;
			File apkFile = null;
			boolean installed = false;
			// An APK path is prepared only when external storage is mounted and the URL ends in
			// ".apk"; otherwise apkFile stays null and the no-storage dialog is shown.
			if (mounted && url.substring(url.length() - 4).equals(".apk")) {
				apkDir = new File(Environment.getExternalStorageDirectory(), "DownloadAPK");
				if (!apkDir.exists()) {
					apkDir.mkdirs();
				}
				// fileName keeps the leading slash, e.g. ".../files/new.apk" gives "/new.apk",
				// which File resolves inside DownloadAPK.
				String fileName = url.substring(url.lastIndexOf("/"));
				apkFile = new File(apkDir, fileName);
				if (apkFile.exists()) {
					// 已下载的安装包版本与新版本一致时直接安装
					PackageInfo archiveInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(),
							PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
					// A leftover file is installed without downloading only if it parses, has this
					// package name and the same signatures, and its version code equals
					// AppInfo.newVersionCode, an empty value counting as 0.
					if (archiveInfo != null && isSignedAsInstalled(activity, archiveInfo)) {
						long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode()
								: archiveInfo.versionCode;
						String newVersionCode = AppInfo.newVersionCode;
						if (versionCode == Long.parseLong(TextUtils.isEmpty(newVersionCode) ? "0" : newVersionCode)) {
							if (statusView.getVisibility() == View.VISIBLE) {
								statusView.setVisibility(View.GONE);
							}
							PrefsHelper.installApk(activity, apkFile);
							installed = true;
						}
					}
				}
			}
			if (!installed) {
				if (apkFile == null) {
					if (statusView.getVisibility() == View.VISIBLE) {
						statusView.setVisibility(View.GONE);
					}
					PrefsHelper.showDialog(activity, activity.getString(R.string.MessageTitle),
							activity.getString(R.string.nosdcardfordonwload), "", "", 1, "", 0);
					// AppInfo.updating is cleared on each failure so a later visit is not turned
					// away by the check in onCreate.
					AppInfo.updating = false;
				} else if (PrefsHelper.getNetworkState(activity) >= 0) {
					PrefsHelper.downloadTask = new ApkDownloadTask(apkDir.getPath());
					PrefsHelper.downloadTask.listener = new ActivityHolder(activity);
					PrefsHelper.downloadTask.execute(url);
				} else {
					if (statusView.getVisibility() == View.VISIBLE) {
						statusView.setVisibility(View.GONE);
					}
					PrefsHelper.showDialog(activity, activity.getString(R.string.MessageTitle),
							activity.getString(R.string.connectionErr), "", "", 1, "", 0);
					AppInfo.updating = false;
				}
			}
		}
		new Handler().postDelayed(new Runnable() 
		{ 
			@Override 
			public void run() 
			{ 
				statusView.setVisibility(View.GONE);
				finish();
				overridePendingTransition(-1,//进入动画 
						-1); //退出动画 
			} 
		}, delayed);
	}

	private static boolean isSignedAsInstalled(Activity activity, PackageInfo archiveInfo) {
		String packageName = activity.getPackageName();
		// Rejects a different package or an unsigned archive; Arrays.equals then compares both
		// signature arrays element by element, in order.
		if (!packageName.equals(archiveInfo.packageName) || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this screen closes only through the delayed finish in
		// onUpdateResult.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
