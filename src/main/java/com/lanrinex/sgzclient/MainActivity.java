/*
 * Runs the game engine's Android activity. Loading the class loads the native library. On create
 * it passes device and manifest values to native code through applicationSetParam, and it queues
 * startup work in order: install the read-only disk, run the base initializers, then start the
 * version updater. Each lifecycle callback is forwarded to listeners added through the register
 * methods, and any exception a listener throws is printed so the remaining listeners still run.
 * The register methods depend on the collections that onCreate creates after the base onCreate
 * returns.
 */
package com.lanrinex.sgzclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.sg2d.android.SG2DActivity;
import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.SPConfig;
import com.lanrinex.sgzclient.update.VersionUpdate;
import com.lanrinex.sgzclient.update.VersionUpdateView;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends SG2DActivity {

	/**
	 * Only the first instance created sets this, so a later instance leaves it pointing at the
	 * first one.
	 */
	public static MainActivity singleton;
	/**
	 * Starts true when the class loads, is cleared in onPause and onDestroy, and is set again in
	 * onResume.
	 */
	public static boolean sIsForeground = true;

	private static final String TAG = "MainActivity";
	private VersionUpdateView mUpdateView;
	private VersionUpdate mUpdater;
	private RespackManager mRespackManager;

	static {
		// Runs once per class load, before any of the native methods declared below can be called.
		System.loadLibrary("sgzClient");
	}

	/**
	 * Filled from the manifest "language" entry in prepareAppParams. It stays null if the package
	 * lookup there fails.
	 */
	public String mLanguage;

	/**
	 * 版本更新开关
	 */
	public boolean updateEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 是Activity保持屏幕常量
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The handler collections are created only after this call returns, so nothing may
		// register listeners until then.
		super.onCreate(savedInstanceState, 1, true, 1, false, false);
		mRespackManager = new RespackManager(this);
		mUpdateView = new VersionUpdateView(this);
		// The updater shares the resource-pack manager with prepareReadOnlyDisk and
		// prepareAppParams and draws its progress through mUpdateView.
		mUpdater = new VersionUpdate(this, mRespackManager, mUpdateView);

		// Entries are added lazily, one per HandlerType, by the register methods. A type missing
		// from the map means that callback has no listeners.
		mRunnableHandlers = new HashMap<HandlerType, Vector<Runnable>>();
		mActivityResultHandlers = new Vector<ActivityResultHandler>();
		mSaveInstanceHandlers = new Vector<SaveInstanceStateHandler>();
		mNewIntentHandlers = new Vector<NewIntentHandler>();
		mWindowFocusChangedHandlers = new Vector<WindowFocusChangedHandler>();
		mActivityCreateHandlers = new Vector<ActivityCreateHandler>();
		mPreNewIntentHandlers = new Vector<NewIntentHandler>();
		mPreActivityResultHandlers = new Vector<ActivityResultHandler>();
		mConfigChangeHandlers = new Vector<ConfigChangeHandler>();
		mRequestPermissionsHandlers = new Vector<RequestPermissionsResultHandler>();

		if (null == singleton)
			singleton = this;
		// getDeviceId needs the phone-state permission. Without it the engine gets no device id, as
		// on a device that has none.
		String deviceId = null;
		try {
			deviceId = ((TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// The device id and MAC address reach the native side before the manifest values that
		// prepareAppParams sends.
		applicationSetParam("extrainfo", deviceId);
		applicationSetParam("macaddress", getMacAddress(this));
		prepareAppParams();
		// Must come after prepareAppParams, because that method fills mLanguage.
		LanguageTips.setLanguage(mLanguage);
		// The list was created empty earlier in this method, so only handlers registered by the
		// calls above, for example during GameSP initialization, can run here.
		for (int i = 0; i < mActivityCreateHandlers.size(); i++) {
			try {
				mActivityCreateHandlers.get(i).onResult(savedInstanceState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void setupInitializer(SG2DAppIniter initer) {
		// Queued ahead of the base initializers so the read-only disk is installed first. The
		// InitTerm itself is handed on so the install can signal when it finishes.
		initer.addInitializer(new SG2DAppIniter.InitTerm() {

			@Override
			public void run() {
				prepareReadOnlyDisk(this);
			}
		});
		super.setupInitializer(initer);

		initer.addInitializer(new SG2DAppIniter.InitTerm() {

			@Override
			public void run() {
				// complete() is called right after start(), so the init chain does not wait for
				// the update to finish.
				if (updateEnabled) {
					mUpdater.start();
				}
				complete();
			}
		});
	}

	@Override
	public void reportError(String label, String desc) {
		// The dialog is shown without blocking. The process exits only when its button is pressed.
		showErrorAndDown(label, desc);
	}

	@Override
	public void onPause() {
		super.onPause();
		sIsForeground = false;
		JPushInterface.onPause(this);
		// Pause listeners run after the base pause and after sIsForeground is cleared.
		if (true == mRunnableHandlers.containsKey(HandlerType.typePause)) {
			for (int i = 0; i < mRunnableHandlers.get(HandlerType.typePause).size(); i++) {
				try {
					mRunnableHandlers.get(HandlerType.typePause).get(i).run();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		for (int i = 0; i < mWindowFocusChangedHandlers.size(); i++) {
			try {
				mWindowFocusChangedHandlers.get(i).onWindowFocusChanged(hasFocus);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sIsForeground = true;
		JPushInterface.onResume(this);
		if (true == mRunnableHandlers.containsKey(HandlerType.typeResume)) {
			for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeResume).size(); i++) {
				try {
					mRunnableHandlers.get(HandlerType.typeResume).get(i).run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int reqCode, int rst, Intent data) {
		// Pre-handlers see the result before the base class handles it, and the other handlers see
		// it afterward.
		for (int i = 0; i < mPreActivityResultHandlers.size(); i++) {
			try {
				mPreActivityResultHandlers.get(i).onResult(reqCode, rst, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(reqCode, rst, data);
		for (int i = 0; i < mActivityResultHandlers.size(); i++) {
			try {
				mActivityResultHandlers.get(i).onResult(reqCode, rst, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// No base call is made, so permission results reach only the registered listeners.
		for (int i = 0; i < mRequestPermissionsHandlers.size(); i++) {
			try {
				mRequestPermissionsHandlers.get(i).onRequestPermissionResult(requestCode, permissions, grantResults);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Listeners see the new configuration before the base class applies it.
		for (int i = 0; i < mConfigChangeHandlers.size(); i++) {
			try {
				mConfigChangeHandlers.get(i).onConfigChange(config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onSaveInstanceState(Bundle params) {
		// The base class saves its state first, then each listener can add its own entries to the
		// same bundle.
		super.onSaveInstanceState(params);
		for (int index = 0; index < mSaveInstanceHandlers.size(); index++) {
			try {
				mSaveInstanceHandlers.get(index).onSaveInstanceState(params);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Order follows onActivityResult: pre-handlers, then the base class, then the
		// post-handlers.
		for (int i = 0; i < mPreNewIntentHandlers.size(); i++) {
			try {
				mPreNewIntentHandlers.get(i).onNewIntent(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onNewIntent(intent);
		for (int i = 0; i < mNewIntentHandlers.size(); i++) {
			try {
				mNewIntentHandlers.get(i).onNewIntent(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start listeners run only after the base onStart has finished.
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStart)) {
			for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeStart).size(); i++) {
				try {
					mRunnableHandlers.get(HandlerType.typeStart).get(i).run();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStop)) {
			for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeStop).size(); i++) {
				try {
					mRunnableHandlers.get(HandlerType.typeStop).get(i).run();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onDestroy() {
		// The base teardown and the destroy listeners both run before the process exits.
		super.onDestroy();

		sIsForeground = false;
		if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory)) {
			for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeDestory).size(); i++) {
				try {
					mRunnableHandlers.get(HandlerType.typeDestory).get(i).run();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
		// Ends the whole process, so nothing queued after destruction runs.
		System.exit(0);
	}

	@Override
	public void onBackPressed() {
		// When cApplication is 0, the default back behavior applies. Otherwise native code is
		// asked first, and a true result from applicationDoCustomExit ends the handling.
		if (0 != cApplication) {
			if (!applicationDoCustomExit(null)) {

				// Registered back listeners replace the confirmation dialog entirely rather than
				// running alongside it.
				if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed)) {
					for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeOnBackPressed).size(); i++) {
						try {
							mRunnableHandlers.get(HandlerType.typeOnBackPressed).get(i).run();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} else {
					// Confirming calls finish(), which leads to onDestroy and the process exit.
					// The negative button has no listener, so it only dismisses the dialog.
					new AlertDialog.Builder(this).setTitle(LanguageTips.getLanguageTips(15)).setMessage(LanguageTips.getLanguageTips(16)).setPositiveButton(LanguageTips.getLanguageTips(8), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					}).setNegativeButton(LanguageTips.getLanguageTips(17), null).show();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	public interface ActivityCreateHandler {
		void onResult(Bundle params);
	}

	public interface ActivityResultHandler {
		void onResult(int reqCode, int rst, Intent data);
	}

	public interface RequestPermissionsResultHandler {
		void onRequestPermissionResult(int reqCode, String[] permissions, int[] grantResults);
	}

	public interface ConfigChangeHandler {
		void onConfigChange(Configuration config);
	}

	public interface SaveInstanceStateHandler {
		void onSaveInstanceState(Bundle params);
	}

	public interface NewIntentHandler {
		void onNewIntent(Intent intent);
	}

	public interface WindowFocusChangedHandler {
		void onWindowFocusChanged(boolean hasFocus);
	}

	// 生命周期回调类型
	public enum HandlerType {
		typeCreate, typePause, typeResume, typeStart, typeStop, typeDestory, typeNewIntent, typeFocusChanged, typeOnBackPressed, typeRestart;
	}

	/**
	 * Holds the plain Runnable listeners for pause, resume, start, stop, destroy, back-press and
	 * restart, keyed by type.
	 */
	private Map<HandlerType, Vector<Runnable>> mRunnableHandlers;

	public void registerActivityCreateHandler(ActivityCreateHandler r) {
		mActivityCreateHandlers.add(r);
	}

	public void registerStartHandler(Runnable r) {
		// The first registration for a type creates its Vector. Later ones append to it, so
		// registering the same Runnable twice makes it run twice, in registration order.
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStart)) {
			mRunnableHandlers.get(HandlerType.typeStart).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeStart, listener);
		}
	}

	public void registerRestartHandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typeRestart)) {
			mRunnableHandlers.get(HandlerType.typeRestart).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeRestart, listener);
		}
	}

	public void registerStopHandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStop)) {
			mRunnableHandlers.get(HandlerType.typeStop).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeStop, listener);
		}
	}

	/**
	 * Destroy listeners run just before System.exit in onDestroy.
	 */
	public void registerDestoryandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory)) {
			mRunnableHandlers.get(HandlerType.typeDestory).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeDestory, listener);
		}
	}

	public void registerPauseHandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typePause)) {
			mRunnableHandlers.get(HandlerType.typePause).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typePause, listener);
		}
	}

	public void registerResumeHandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typeResume)) {
			mRunnableHandlers.get(HandlerType.typeResume).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeResume, listener);
		}
	}

	public void registerOnBackPressedHandler(Runnable r) {
		if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed)) {
			mRunnableHandlers.get(HandlerType.typeOnBackPressed).add(r);
		} else {
			Vector<Runnable> listener = new Vector<Runnable>();
			listener.add(r);
			mRunnableHandlers.put(HandlerType.typeOnBackPressed, listener);
		}
	}

	public void registerWindowFocusChanged(WindowFocusChangedHandler r) {
		mWindowFocusChangedHandlers.add(r);
	}

	public void registerActivityResultHandler(ActivityResultHandler r) {
		mActivityResultHandlers.add(r);
	}

	public void registerRequestPermissionsHandlers(RequestPermissionsResultHandler r) {
		mRequestPermissionsHandlers.add(r);
	}

	public void registerPreActivityResultHandler(ActivityResultHandler r) {
		mPreActivityResultHandlers.add(r);
	}

	public void registerConfigChangeHandler(ConfigChangeHandler r) {
		mConfigChangeHandlers.add(r);
	}

	public void registerSaveInstanceStateHandler(SaveInstanceStateHandler r) {
		mSaveInstanceHandlers.add(r);
	}

	public void registerNewIntentHandler(NewIntentHandler r) {
		mNewIntentHandlers.add(r);
	}

	public void registerPreNewIntentHandler(NewIntentHandler r) {
		mPreNewIntentHandlers.add(r);
	}

	/**
	 * Each list is created empty in onCreate and only grows, because no unregister method exists.
	 * Listeners run in the order they were added.
	 */
	private Vector<ActivityCreateHandler> mActivityCreateHandlers;
	private Vector<ActivityResultHandler> mPreActivityResultHandlers;
	private Vector<ActivityResultHandler> mActivityResultHandlers;
	private Vector<RequestPermissionsResultHandler> mRequestPermissionsHandlers;
	private Vector<ConfigChangeHandler> mConfigChangeHandlers;
	private Vector<SaveInstanceStateHandler> mSaveInstanceHandlers;
	private Vector<NewIntentHandler> mNewIntentHandlers;
	private Vector<NewIntentHandler> mPreNewIntentHandlers;
	private Vector<WindowFocusChangedHandler> mWindowFocusChangedHandlers;

	private void prepareReadOnlyDisk(SG2DAppIniter.InitTerm finish) {
		// A null install location aborts initialization with an Error instead of letting the init
		// chain continue.
		String ro = mRespackManager.getReadOnlyDiskInstallLocation();
		if (null == ro)
			throw new Error(LanguageTips.getLanguageTips(18));
		mRespackManager.installReadOnlyDisk(ro, finish);
	}

	public static native boolean applicationDoCustomExit(String msg);

	public static native void applicationSetParam(String name, String param);

	/**
	 * Sends manifest meta-data values to the native side by name. A value absent from the
	 * meta-data is passed on as null.
	 */
	private void prepareAppParams() {
		String ro = mRespackManager.getReadOnlyDiskInstallLocation();
		PackageManager pmg = this.getPackageManager();
		try {
			ApplicationInfo appInfo = pmg.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// 注入只读盘
			applicationSetParam("readOnlyDisk", ro);
			applicationSetParam("language", appInfo.metaData.getString("language"));
			applicationSetParam("resourceURL", appInfo.metaData.getString("resourceURL"));
			applicationSetParam("serverListFile", appInfo.metaData.getString("serverListFile"));
			String nano = appInfo.metaData.getString("nano");
			String spid = appInfo.metaData.getString("spid");
			// With nano="yes" and spid="abc", native code receives the NaNoSDK platform mark, but
			// GameSP is still initialized with "abc" from the manifest.
			if (nano != null && nano.equals("yes")) {
				spid = NaNoSDK.getInstance().getPlatformMark();
			}
			applicationSetParam("spid", spid);
			// The provider from SPConfig is stored in the shared static GameSP.sp before
			// initialize is called, so other code reaches it through that field.
			GameSP.sp = SPConfig.getServiceProviderInstance();
			GameSP.sp.initialize(appInfo.metaData.getString("spid"), this);
			applicationSetParam("spLogo", appInfo.metaData.getString("spLogo"));
			applicationSetParam("ShowConfirmPanel", appInfo.metaData.getString("ShowConfirmPanel"));
			applicationSetParam("TimeSnapCRC", appInfo.metaData.getString("TimeSnapCRC"));
			applicationSetParam("hideCopyRight", appInfo.metaData.getString("hideCopyRight"));
			applicationSetParam("loadingLogoName", appInfo.metaData.getString("loadingLogoName"));
			mLanguage = appInfo.metaData.getString("language");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The package lookup failed, so mLanguage stays unset and the user can only close the
			// app.
			showErrorAndDown("ERROR BI", e.getMessage());
		}
	}

	private void showErrorAndDown(String label, String desc) {
		// The dialog returns at once and the caller continues. The process ends only when its
		// single button is clicked.
		new AlertDialog.Builder(this).setTitle(label).setMessage(desc).setPositiveButton(LanguageTips.getLanguageTips(8), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		}).show();
	}

	@SuppressLint("ServiceCast")
	static String getMacAddress(Context ctx) {
		// If the Wi-Fi lookup throws, mac stays empty, and the branch below then falls back to
		// getMac.
		String mac = "";
		try {
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A null address becomes the fixed literal. An empty address, or one equal to the
		// colon-separated literal, is read again from system files through getMac.
		if (mac == null)
			mac = "020000000000";
		else if (mac.equals("") || mac.equals("02:00:00:00:00:00")) {
			mac = getMac();
		}
		return mac;
	}

	/**
	 * Reads the wlan0 address through a shell cat, falling back to the eth0 file. The result is
	 * empty if both sources fail.
	 */
	static String getMac() {
		String macSerial = "";
		String str = "";
		try {

			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// Stops at the first line read, trimmed. An empty stream gives null at once and leaves
			// macSerial empty.
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (macSerial == null || "".equals(macSerial)) {
			try {
				// The eth0 contents are uppercased and cut to 17 characters. Shorter contents make
				// substring throw, which is caught here and leaves the result empty.
				macSerial = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return macSerial;
	}

	static String loadFileAsString(String filePath) throws Exception {
		FileReader reader = new FileReader(filePath);
		String fileContent = loadReaderAsString(reader);
		reader.close();
		return fileContent;
	}

	static String loadReaderAsString(Reader reader) throws Exception {
		StringBuilder content = new StringBuilder();

		// Reads in 4096-character chunks until read returns -1. A return of 0 appends nothing and
		// the loop reads again.
		char[] buffer = new char[4096];
		int red = reader.read(buffer);
		while (red >= 0) {
			content.append(buffer, 0, red);
			red = reader.read(buffer);
		}

		return content.toString();
	}

}
