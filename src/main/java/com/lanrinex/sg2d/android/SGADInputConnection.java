/*
 * Routes soft keyboard input to a GLESView unless GLESView.UseAndroidEdit is set. Committed text
 * goes to onInputText, and key events go to onKeyEvent, with digit key presses also forwarded as
 * text.
 */
package com.lanrinex.sg2d.android;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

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
        // Returns true even when the text is dropped, so the input method treats every commit as
        // accepted.
        return true;
    }
	
	@Override 
	public boolean sendKeyEvent(KeyEvent event)
    {
		if(!GLESView.UseAndroidEdit)
    	{
			mGLView.onKeyEvent(event);
			if(event.getAction() == KeyEvent.ACTION_DOWN)	//只有按下事件才产生字符
			{
				int keyCode = event.getKeyCode();
				// KEYCODE_0 to KEYCODE_9 (7 to 16) are the digit keys, so subtracting KEYCODE_0 gives the digit.
				// For example, 12 becomes "5".
				if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				{
					mGLView.onInputText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
				}
			}
    	}
		return super.sendKeyEvent(event);
    }
}
