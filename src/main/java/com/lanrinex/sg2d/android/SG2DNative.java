/*
 * Declares the JNI entry points into the native engine and the integer codes passed to them.
 * Application, window and render objects cross the boundary as long handles. The class also holds
 * the shared activity reference, a plain holder for zip entry metadata, and a progress dialog that
 * native unzipping can update and poll for cancellation.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class SG2DNative
{
	/**
	 * Set by the first SG2DActivity to be created and cleared when that activity is destroyed;
	 * null before and after.
	 */
	public static SG2DActivity context;
	
	public static native long applicationInitialize(Activity activity, String packageName, 
			String packageResPath, String filesPath, String cachePath);
	public static native void applicationResume(long cApplication);
	public static native void applicationPause(long cApplication);
	public static native void applicationExit(long cApplication);
	public static native void applicationRunFrame(long cApplication, long cWindow);
	
	public static native long objectRetain(long pObject);
	public static native long objectRelease(long pObject);
	
	/**
	 * Codes passed as eventType to windowTouch.
	 */
	public static final int WND_TCH_DOWN = 1;
	public static final int WND_TCH_MOVE = 2;
	public static final int WND_TCH_UP = 3;
	public static final int WND_TCH_CANCEL = 4;
	
	public static native void windowTouch(long pWindow, int eventType, int idx, int[] data);
		
	public static final int WND_POINT_MOVE = 1;
	public static final int WND_POINT_SCROLL = 2;
	
	public static native void windowPointer(long pWindow, int eventType, float x, float y, float offset);
	
	public static final int WND_KEY_DOWN = 1;
	public static final int WND_KEY_UP = 2;
	
	public static native void windowKeyEvent(long pWindow, int eventType, int keyCode, int keyFlags, int metaFlags);
	
	public static final int WND_JOY_AXIES_MOVE = 1;
	public static final int WND_JOY_BTN_DOWN = 2;
	public static final int WND_JOY_BTN_UP = 3;
	
	public static native void windowJoystickEvent(long pWindow, String joystickID,int eventType, float x, float y, int keyCode);
	
	public static native void windowReisze(long pWindow, int width, int height, float rate);
	public static native void windowClose(long pWindow, long pApplication);
	
	static final int TextInputKeyboardDefault = 0;
	static final int TextInputKeyboardNumbers = 1;
	static final int TextInputKeyboardPhonePad = 2;
	static final int TextInputKeyboardDecimal = 3;
	static final int TextInputKeyboardURL = 4;
	static final int TextInputKeyboardEmailAddress = 5;
	static final int TextInputKeyboardASCII = 6;
	
	static final int TextInputReturnKeyDefault = 0;
	static final int TextInputReturnKey = 1;
	static final int TextInputReturnKeyJoin = 2;
	static final int TextInputReturnKeyNext = 3;
	static final int TextInputReturnKeySearch = 4;
	static final int TextInputReturnKeySend = 5;
	static final int TextInputReturnKeyDone = 6;
	
	public static native void windowInitEditText(long pApplication, long pWindow);
	public static native void windowInputText(long pWindow, String word);
	public static native void windowCloseKeyBoard(long pApplication, long pWindow);
	public static native void windowKeyboardRegionChange(long pWindow, int beginX, int beginY, int EndX, int EndY);
		
	public static native long windowInitialize(View view, long pApplication, long cParentWindow, int width, int height, float rate);
	
	public static native long renderSurfaceCreated(long cApplication, int gl_version, boolean depthAndStencilEnabled, boolean threadingRender);
	public static native void renderDrawFrame(long pRender);
	
	// Zip 文件实用方法
	public static class ZipLocalFileInfo
	{
		public long crc32;
		public long compressType;
		public long compressedSize;
		public long uncompressedSize;
	}
	
	public static class JNIProgressDialog extends ProgressDialog
	{
		/**
		 * Starts as a determinate horizontal bar at 0 of 100 that the user cannot dismiss with
		 * back or an outside touch. onProgress later replaces the maximum.
		 */
		public JNIProgressDialog(Context ctx, int resId)
		{
			super(ctx);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setIcon(resId);
			setProgress(0);
			setMax(100);
			setIndeterminate(false);
			setCancelable(false);
		}
		
		/**
		 * Sets the bar and reports whether work may continue. For example, onProgress(30, 120)
		 * shows 30 of 120 and returns true until cancel() has run, after which it returns false.
		 */
		public boolean onProgress(int progress, int total)
		{
			setMax(total);
			setProgress(progress);
			return !mCanceled;
		}
		
		@Override
		public void cancel()
		{
			// This guard makes repeated cancel calls reach super.cancel only once.
			if (!mCanceled)
			{
				mCanceled = true;
				super.cancel();
			}
		}
		
		/**
		 * Set only by cancel() and never reset, so a dialog keeps reporting cancellation for the
		 * rest of its life.
		 */
		protected boolean mCanceled;
	}
	
	public static native boolean getZipLocalFileInfo(String zipFullPath, String localFileName, ZipLocalFileInfo pZipInfo);
	public static native boolean uncompressZipFile(String zipFullPath, String localFileName, String outputFilePath, JNIProgressDialog pDialog);
}
