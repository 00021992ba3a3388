/*
 * Checks for and downloads an app update on its own thread. run asks the update server whether a
 * newer build exists for this package, version and channel, and the listener may decline. If it
 * does not, run tries to install the read-only resource disk and downloads the tiny package when
 * that succeeds, or the full package otherwise. The APK is streamed to the SD-card directory while
 * the listener gets start, progress and completion calls. mCheckNewVer keeps the server answer so
 * the download-error dialog can offer the full package URL in a browser.
 */
package com.lanrinex.sgzclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.sgzclient.LanguageTips;
import com.lanrinex.sgzclient.RespackManager;
import com.lanrinex.sgzclient.UIThreadSynter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdate extends Thread {
	
	/**
	 * Mutable holder that lets the anonymous Runnable in installResource pass its result back,
	 * since it cannot assign a captured local.
	 */
	public static class OverlapedBoolean {
		public boolean value = false;
	}
	
	public static class AppVersionInfo {
		/**
		 * 版本号
		 */
		public String version = "";
		
		/**
		 * 发版时间
		 */
		public String releaseDate = "";
		
		/**
		 * 完整包的下载地址
		 */
		public String fullPackageURL = "";
		
		/**
		 * 精简包的下载地址
		 */
		public String tinyPackageURL = "";
		
		/**
		 * 包名
		 */
		public String packageName = "";
		
		/**
		 * 渠道名称
		 */
		public String channelName = "";
		
		public void trace() {
			String text = "version:"+version+ "\r\nreleaseDate:"+releaseDate+"\r\nfullPackageURL:"+fullPackageURL+"\r\ntinyPackageURL:"+tinyPackageURL+"\r\npackageName:"+packageName+"\r\nchannelName:"+channelName+"\r\n";
			Log.d("AppVerInfo", text);
		}
	}
	
	
	/**
	 * 检测更新URL
	 */
	private final static String VERSION_CHECK_URL = "http://update.game.example/Api/andVersion.html";
	
	/**
	 * 父Activity
	 */
	private Activity mActivity;
	
	/**
	 * 只读磁盘管理器
	 */
	private RespackManager mRespackManager;
	
	/**
	 * 检测到的新版本信息
	 */
	private AppVersionInfo mCheckNewVer;
	
	/**
	 * 更新监听器
	 */
	private VersionUpdateListener mListener;
	
	/**
	 * 日志TAG
	 */
	private static final String TAG = "VersionUpdate";

	/**
	 * 构造方法
	 * @param act 父Activity
	 * @param rm 只读磁盘包管理器
	 */
	public VersionUpdate(Activity act, RespackManager rm, VersionUpdateListener listener) {
		mActivity = act;
		mRespackManager = rm;
		mListener = listener;
	}
	
	/**
	 * 检测新版本
	 */
	public void run()
	{
		AppVersionInfo newVerInfo = checkNewVersion();
		// Stored before the listener is asked, so showDownloadError can later read fullPackageURL
		// from it.
		mCheckNewVer = newVerInfo;
		if(newVerInfo != null) {
			Log.d(TAG, "发现新版本："+newVerInfo.version);
			mCheckNewVer.trace();
			// With no listener the update goes ahead without asking, and a listener returning
			// false stops it before any install or download.
			if(mListener != null) {
				if(!mListener.onFoundNewVersion(newVerInfo.version, newVerInfo.releaseDate)) {
					Log.d(TAG, "用户未启动更新");
					return;
				}
			}
			
			Log.d(TAG, "开始安装资源包");
			// true selects tinyPackageURL; false, including the no-space and exception cases,
			// selects fullPackageURL.
			boolean canInstallRespack = installResource();
			if(canInstallRespack) {
				Log.d(TAG, "将从"+newVerInfo.tinyPackageURL+"下载精简包");
				downloadNewPackage(newVerInfo.tinyPackageURL, newVerInfo);
			}else {
				Log.d(TAG, "将从"+newVerInfo.fullPackageURL+"下载完整包");
				downloadNewPackage(newVerInfo.fullPackageURL, newVerInfo);
			}
		}else {
			Log.d(TAG, "已是最新版本");
		}
		
	}
	
	/**
	 * 检测新版本
	 * @return 如果发现新版本，则返回版本信息，否则返回空地址
	 */
	private AppVersionInfo checkNewVersion() {
		// Each value stays empty if the lookup below throws, and the request is still sent with
		// those empty values.
		String curVerStr = "";
		String packageName = "";
		String channelName = "";
		PackageManager pm = mActivity.getPackageManager();
		
		
		//获取包名、当前版本号、渠道名称	
		try {
			ApplicationInfo info = pm.getApplicationInfo(mActivity.getPackageName(), 0);
			ApplicationInfo channelInfo = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			PackageInfo pinfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
			packageName = info.packageName;
			curVerStr = pinfo.versionName;
			
			channelName = channelInfo.metaData.getString("hs_sp_channel");

			
			// A missing hs_sp_channel meta-data value becomes "" so URLEncoder.encode below never
			// gets null.
			if(channelName == null){channelName="";}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		//开始从网络服务器上更新最新版本号
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get;
		try {
			// Package com.x, version 1.2 and an empty channel give
			// VERSION_CHECK_URL?package=com.x&ver=1.2&channel=, with each value URL-encoded as
			// UTF-8.
			String versionCheckURL = VERSION_CHECK_URL+"?package="+URLEncoder.encode(packageName, "UTF-8")+"&ver="+URLEncoder.encode(curVerStr, "UTF-8")+"&channel="+URLEncoder.encode(channelName, "UTF-8");
			get = new HttpGet(versionCheckURL);
			Log.d(TAG, "请求版本信息："+ versionCheckURL);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	
		AppVersionInfo latestVerInfo = null;
		try
		{
	
			HttpResponse resp = httpClient.execute(get);
			int rc = resp.getStatusLine().getStatusCode();
			if(rc != 200)
			{
				Log.d(TAG,"检查版本失败，服务器返回："+rc);
				return null;
			}
	
			String jsonRsp = EntityUtils.toString(resp.getEntity());
			Log.d(TAG, "返回的结果是"+jsonRsp);
			if(TextUtils.isEmpty(jsonRsp))
			{
				return null;
			}
			JSONObject json = null;
			try
			{
				json = new JSONObject(jsonRsp);
				
				latestVerInfo = new AppVersionInfo();
				latestVerInfo.packageName = packageName;
				latestVerInfo.channelName = channelName;
				// getString throws JSONException when a key is absent, which resets latestVerInfo
				// to null, so all four keys are required.
				latestVerInfo.version = json.getString("version");
				latestVerInfo.releaseDate = json.getString("releaseDate");
				latestVerInfo.tinyPackageURL = json.getString("tinyPackage");
				latestVerInfo.fullPackageURL = json.getString("fullPackage");
				
				// A server version equal to the installed versionName, or "0", means no update;
				// the comparison is exact text, so "1.2" and "1.2.0" differ.
				if(latestVerInfo.version.equals(curVerStr))
					return null;
				if(latestVerInfo.version.equals("0"))
					return null;
			} 
			catch (JSONException e) 
			{					
				e.printStackTrace();
				latestVerInfo = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including the early returns above, so the request is always
			// aborted.
			get.abort();
		}
		return latestVerInfo;
	}
	
	/**
	 * 安装磁盘资源包
	 */
	private boolean installResource()
	{
		// ob.value starts false, so the null-path branch, which returns without setting it, also
		// yields false.
		final OverlapedBoolean ob = new OverlapedBoolean();
		
		UIThreadSynter syncWorker = new UIThreadSynter(mActivity);
		syncWorker.run( new Runnable(){
			public void run()
			{
				try
				{
					//检测虚拟只读磁盘的安装位置
					String roInstallPath = 
						mRespackManager.getReadOnlyDiskInstallLocationWithOptions(true);
					if(roInstallPath == null)
					{
						Log.d(TAG, "系统可用空间不足，无法安装资源包");
						return;
					}
					else if("".equals(roInstallPath))
					{
						ob.value = false;
						return;
					}
					
					//安装只读磁盘
					mRespackManager.installReadOnlyDisk(roInstallPath, null);
					 
					ob.value = true;
				}
				catch(Exception ex)
				{
					ob.value = false;
				}
			}
		});
		
		
		// Returns whatever the Runnable has stored in ob by the time syncWorker.run returns.
		return ob.value;
	}
	
	/**
	 * 从服务器上下载更新包
	 * @return 新下载的apk文件路径；如果下载失败，则返回null
	 */
	private File downloadNewPackage(String url, AppVersionInfo newVerInfo)
	{
		boolean fail_show_dialog = false;
		// Names the file packageName_version.apk, e.g. com.x_1.3.apk; FileOutputStream overwrites
		// an existing file of that name.
		File updateFile = new File(mRespackManager.getSDCardDir()+"/" + newVerInfo.packageName + "_" + newVerInfo.version+".apk");
		URL urlx = null;
		InputStream is = null;
		FileOutputStream fout = null;
		HttpURLConnection conn = null;
		
		try
		{
			urlx = new URL(url);
			fout = new FileOutputStream(updateFile);
			conn = (HttpURLConnection)urlx.openConnection();
			is = conn.getInputStream();
			conn.connect();
			
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				updateFile = null;
				Log.d(TAG, "下载更新包"+url+"失败：RC="+conn.getResponseCode());
			}
			else
			{
				// getContentLength gives -1 when the server sends no length, and that value is
				// passed to the listener as the total unchanged.
				long count = conn.getContentLength();
				long cur = 0;
				
				//通知下载开始
				if(mListener != null)
					mListener.onDownloadStart(url, count);
				
				//开始下载
				byte[]data = new byte[512*1024];
				// Reads in 512 KB chunks and adds each chunk's size to cur before reporting
				// progress.
				int sz = 0;
				while((sz = is.read(data)) != -1)
				{
					// A zero-byte read is treated as a failure and ends the loop early.
					if(sz == 0)
					{
						updateFile = null;
						Log.d(TAG, "下载更新包"+url+"错误");
						break;
					}
					
					fout.write(data, 0, sz);
					cur += sz;
					
					//通知下载进度
					if(mListener != null)
						mListener.onDownloadProgress(url, cur, count);
				}
				
				// sz is -1 only when the loop reached end of stream, so an early break discards
				// the file result.
				if(sz != -1)
					updateFile = null;
				else
					Log.d(TAG, "更新包"+url+"下载完成！"+updateFile.getAbsolutePath()+"大小："+String.valueOf(updateFile.length()));
			}
		}
		catch(Exception ex)
		{
			updateFile = null;
			// Only an exception raises the browser dialog; a bad status or zero-byte read is just
			// logged.
			fail_show_dialog = true;
			Log.d(TAG, "下载更新包"+url+"异常："+ex.getMessage());
		}
		finally
		{
			// Closing errors are ignored so the outcome decided above stands.
			try
			{
				if(conn != null)
					conn.disconnect();
				if(is != null)
					is.close();
				if(fout != null)
					fout.close();
			}
			catch(Exception ex2)
			{
				
			}
		}
		
		//下载完成后
		if(updateFile != null) {
			if(mListener != null)
				mListener.onDownloadComplete(url, updateFile.getAbsolutePath());
		}
		else if(fail_show_dialog) {
			try {
				showDownloadError();
			}catch(Exception e2) {
				Log.d(TAG, "直接下载"+mCheckNewVer.fullPackageURL+"异常："+e2.getMessage());
			}
		}
			
		return updateFile;
	}
	
	/**
	 * 显示版本检测错误对话框
	 */
	private void showVersionCheckError(final String msg)
	{
		mActivity.runOnUiThread(new Runnable(){
			public void run()
			{
				new AlertDialog.Builder(mActivity).setTitle(LanguageTips.getLanguageTips(0)).setMessage
				(
					msg
				).setPositiveButton(LanguageTips.getLanguageTips(1),null).show();
			}
		});
	}
	
	/**
	 * 显示下载错误对话框
	 */
	private void showDownloadError()
	{
		// Posted with runOnUiThread because this method is called from the worker thread; the
		// positive button opens mCheckNewVer.fullPackageURL in a browser.
		mActivity.runOnUiThread(new Runnable(){
			public void run()
			{
				new AlertDialog.Builder(mActivity).setTitle(LanguageTips.getLanguageTips(2)).setMessage
				(
					LanguageTips.getLanguageTips(3)
				)
				.setPositiveButton(LanguageTips.getLanguageTips(4), new  DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{
						//确定启动浏览器
						Uri uri = Uri.parse(mCheckNewVer.fullPackageURL);
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.setNegativeButton(LanguageTips.getLanguageTips(1), null).show();
			}
		});
	}
		
    public static void installAPK(Context context, String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
