/*
 * Runs queued initialization steps one at a time on the creating thread's looper. runNext posts
 * the current step and advances the index. A step calls complete() to send message 1, which posts
 * the next step, or sends message 2 with a title and message for the error reporter.
 */
package com.lanrinex.sg2d.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class SG2DAppIniter extends Handler
{
	public abstract static class InitTerm implements Runnable
	{
		private SG2DAppIniter mIniter;
		
		public void complete()
		{
			mIniter.sendEmptyMessage(1);
		}
		
		public void reportError(String title, String message)
		{
			String[] strings = new String[2];
			strings[0] = title;
			strings[1] = message;
			
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = strings;
			mIniter.sendMessage(msg);
		}
	}
	
	private ArrayList<InitTerm> mInitList;
	
	private int mRunIndex;
	
	private SG2DErrorReporter mErrorReporter;
	
	public SG2DAppIniter(SG2DErrorReporter errorReporter) 
	{
		super(Looper.myLooper());
		
		mErrorReporter = errorReporter;
		mInitList = new ArrayList<InitTerm>();
	}
	
	public boolean completed()
	{
		return mRunIndex >= mInitList.size();
	}
	
	public void addInitializer(InitTerm term)
	{
		mInitList.add(term);
		term.mIniter = this;
	}
	
	public void runNext()
	{
		if (mRunIndex < mInitList.size())
		{
			try
			{
				post(mInitList.get(mRunIndex));
				// The index advances when a step is posted, not when it finishes, so completed()
				// can be true while the last step is still waiting to run.
				mRunIndex++;		
			}
			catch (Throwable e)
			{
				mErrorReporter.reportError("AppIniter", e.getMessage());
			}
		}
	}

	@Override
	public void handleMessage(Message msg) 
	{
		switch (msg.what)
		{
			case 1:
				runNext();
				break;
			case 2: {
				String[] strings = (String[])msg.obj;
				mErrorReporter.reportError(strings[0], strings[1]);
			}	
		}
	}
}
