/*
 * Hosts a native application inside an activity and ties the activity lifecycle to it. onCreate
 * records the render settings and queues initialization steps on an SG2DAppIniter. The queued step
 * creates the native handle and the GL view, and only then stores the handle in cApplication.
 * While cApplication is zero, every lifecycle callback skips its native calls. With threaded
 * rendering, a CountDownTimer runs one native frame about every 16 ms while the activity is
 * visible.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

public class SG2DActivity extends Activity implements SG2DErrorReporter
{
	/**
	 * Native application handle. It is zero until initialization succeeds and becomes zero again
	 * after onDestroy exits it.
	 */
	protected long cApplication;
	
	protected boolean mDepthAndStencilEnabled;
	
	protected int mAntiAlias;
	
	protected boolean mThreadingRender;
	
	protected GLESView glView;
	
	protected CountDownTimer mTimer;
	
	public GLESView getGLESView()
	{
		return glView;
	}
	
	protected void onCreate(Bundle savedInstanceState, 
			int orientation,
			boolean startNow,
			int antiAlias,
			boolean depthAndStencilEnabled,
			boolean threadingRender)
	{
		super.onCreate(savedInstanceState);
		
		// Only the first activity registers itself as the shared context. onDestroy clears the
		// context only if it still points here.
		if (SG2DNative.context == null)
		{
			SG2DNative.context = this;
		}
		
		setRequestedOrientation(orientation);
		
		mAntiAlias = antiAlias;
		mDepthAndStencilEnabled = depthAndStencilEnabled;
		mThreadingRender = threadingRender;
		
		mInitializer = new SG2DAppIniter(this);
		
		setupInitializer(mInitializer);
		
		// With startNow false, initialization waits for the first back press.
		if (startNow)
		{
			mInitStarted = true;
			mInitializer.runNext();
		}
	}
	
	@Override
	public void onResume() 
	{
		if (cApplication != 0)
		{
			if (glView != null)
			{
				glView.onResume();
				glView.requestFocus();
			}
			SG2DNative.applicationResume(cApplication);
		}
		
		// The timer may start before initialization, because runFrame ignores ticks while
		// cApplication is zero.
		startFrameTimer();
		
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		stopFrameTimer();
		
		if (cApplication != 0)
		{
			if (glView != null)
			{
				glView.onPause();
			}
			SG2DNative.applicationPause(cApplication);
		}
		super.onPause();		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		startFrameTimer();
	}

	@Override
	public void onStop() 
	{
		stopFrameTimer();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		if (cApplication != 0)
		{
			 SG2DNative.applicationExit(cApplication);	
			 cApplication = 0;
		}
		super.onDestroy();
		
		if (SG2DNative.context == this)
		{
			SG2DNative.context = null;
		}
	}

	@Override
	public void onBackPressed() 
	{
		// The first back press starts a deferred initialization instead of leaving. Later presses
		// leave only once every queued step has been posted and are ignored until then.
		if (!mInitStarted)
		{
			mInitStarted = true;
			mInitializer.runNext();
		}
		else if (mInitializer.completed()) 
		{
			super.onBackPressed();
		}
	}

	protected void runFrame()
	{
		if (cApplication != 0)
		{
			long renderWindow = glView.getRenderWindow();
			if (renderWindow != 0)
			{
				SG2DNative.applicationRunFrame(cApplication, renderWindow);	
			}		
		}
	}
	
	protected void stopFrameTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}		
	}
	
	protected void startFrameTimer()
	{
		if (mThreadingRender)
		{
			if (mTimer == null)
			{
				// With a Long.MAX_VALUE duration, onFinish is effectively never reached, so the
				// timer stops only through cancel in stopFrameTimer.
				mTimer = (new CountDownTimer(Long.MAX_VALUE, 16) {
					@Override
					public void onTick(long millisUntilFinished) 
					{
						runFrame();
					}

					@Override
					public void onFinish() 
					{
					}
				});
				mTimer.start();
			}
		}
	}
	
	public void reportError(String title, String message)
	{
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}
	
	protected SG2DAppIniter mInitializer;
	
	protected boolean mInitStarted;
	
	protected void setupInitializer(SG2DAppIniter initializer)
	{
		initializer.addInitializer(
				new SG2DAppIniter.InitTerm() {
					
					@Override
					public void run() 
					{
						initializeApplication();
						complete();
					}
				});
	}
	
	protected void initializeApplication()
	{
		if (cApplication == 0)
		{
			try {
				long application = SG2DNative.applicationInitialize(this, getPackageName(), 
						getPackageResourcePath(), getFilesDir().getPath(), getCacheDir().getPath());
				
				ActivityManager  activityMgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
				
				// 0x20000 is GLES 2.0, with the major version in the upper 16 bits. On older
				// devices the new native application is exited again before the Error is thrown.
				if (activityMgr.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) 
				{  
					glView = new GLESView(this, 2, application, mAntiAlias, mDepthAndStencilEnabled, mThreadingRender);
                }
				else
				{
					SG2DNative.applicationExit(application);
					throw new Error("OpenGL 2.0 unsupport!");
				}
				
				glView.mContentTopHeight = getWindow().findViewById(android.R.id.content).getTop();
				
				setContentView(glView.getView());
				
				// The handle is stored last, so a failure above leaves cApplication zero and the
				// lifecycle calls stay inactive.
				cApplication = application;
			} 
			catch (Error e)
			{
				// Only Error is caught here, and it is shown in a dialog.
				reportError("InitApp", e.getMessage());
			}
		}			
	}
}
