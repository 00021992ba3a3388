package com.lanrinex.sg2d.android;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Drives the view's frames at a set rate: the view renders only when asked, and this handler
 * asks it once every 1000 / frameRate ms on the looper of the thread that made it.
 */
public class GLESFrameHandler extends Handler implements Runnable
{
	private GLSurfaceView mView;
	
	private int mFrameRate;
	
	public GLESFrameHandler(GLSurfaceView view, int frameRate)
	{
		// Frames are requested on the looper of the thread that builds this handler, which must
		// have one.
		super(Looper.myLooper());
		mView = view;
		mFrameRate = frameRate;
	}
	
	public void start()
	{
		mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		post(this);
	}
	
	/**
	 * Takes effect from the next frame on.
	 */
	public void setFrameRate(int frameRate)
	{
		mFrameRate = frameRate;
	}
	
	@Override
	public void run()
	{
		mView.requestRender();
		// Each frame re-posts itself. frameRate must be above zero: 25 gives a 40 ms delay.
		postDelayed(this, 1000 / mFrameRate);
	}
}
