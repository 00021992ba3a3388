package com.lanrinex.sg2d.android;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

/**
 * Routes IME text and key events into the GL view unless the Android edit widget is in use.
 */
public class SGADInputConnection extends BaseInputConnection
{
	private GLESView mGLView;
	
	public SGADInputConnection(GLESView targetView, boolean fullEditor) 
	{
		super(targetView, fullEditor);
		
		mGLView = targetView;
	}

	@Override
    public boolean commitText(CharSequence text, int newCursorPosition) 
    {
		if(!GLESView.UseAndroidEdit)
		{
			mGLView.onInputText(text.toString());
		}
        // The committed text is always reported as consumed, even when it was ignored.
        return true;
    }
	
	@Override 
	public boolean sendKeyEvent(KeyEvent event)
    {
		if(!GLESView.UseAndroidEdit)
    	{
			mGLView.onKeyEvent(event);
			if(event.getAction() == 0)	//只有按下事件才产生字符
			{
				int keyCode = event.getKeyCode();
				// Key codes 7 to 16 are the digit keys 0 to 9, so subtracting 7 gives the digit.
				// For example, 12 becomes "5".
				if(keyCode >= 7 && keyCode <= 16)
				{
					mGLView.onInputText(String.valueOf(keyCode - 7));
				}
			}
    	}
		return super.sendKeyEvent(event);
    }
}
