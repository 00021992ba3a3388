/*
 * Reads and writes plain clipboard text through static methods. On API 11 and later it uses the
 * ClipboardManager passed to setClipBoardMgr. Below that it looks up the older text clipboard
 * service through SG2DNative.context.
 */
package com.lanrinex.sg2d.android.clip;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DNative;

public class ClipBoard
{
	public static ClipboardManager mClipBoardVer11 = null;

	public long m_NativeProxyPtr;
	
	public static ClipBoard clipBoard = new ClipBoard();
	
	public static ClipBoard getSingleton()
	{
		return clipBoard;
	}

	public void setClipBoardMgr( Object Mgr )
	{
		// On older API levels the manager is ignored, because the static methods fetch the service
		// themselves.
		if( Build.VERSION.SDK_INT >= 11){
			mClipBoardVer11 = (ClipboardManager)Mgr;   
		}
	}

	// Get the clip board text
	public static String getClipBoardText() 
	{   
		// Every early return yields an empty string, so callers cannot tell an empty clip from a
		// missing clip or manager.
		String strText = "";

		if( Build.VERSION.SDK_INT >= 11){
			if( null == mClipBoardVer11){
		   		return strText;
		   	}

			if( !mClipBoardVer11.hasPrimaryClip() ){
				return strText;
			}

		    ClipData clip = mClipBoardVer11.getPrimaryClip();  
		    if( null == clip){
		    	return strText;
		    }

		    // Only the first item of the primary clip is read.
		    ClipData.Item item = clip.getItemAt(0);
		    if( null == item ){
		    	return strText;
		    }

		    if( null == item.getText() ){
		    	return strText;
		    }

		    strText = item.getText().toString();
			
		}else{
			strText = ( ( android.text.ClipboardManager ) SG2DNative.context.getApplicationContext().getSystemService( Context.CLIPBOARD_SERVICE ) ).getText().toString();
		}

    	return strText;
	}
	
	// Set the clip board text
	public static void setClipBoardText( String strText )
	{
		if( Build.VERSION.SDK_INT >= 11){
			if( null == mClipBoardVer11 )
		   	{
		   		// Without a registered manager, the text is silently dropped on API 11 and later.
		   		return;
		   	}
		   	ClipData clip = ClipData.newPlainText(null, strText);  
		    mClipBoardVer11.setPrimaryClip(clip); 
		}
		else{
			android.text.ClipboardManager cmb = ( android.text.ClipboardManager )SG2DNative.context.getSystemService( Context.CLIPBOARD_SERVICE );
    		cmb.setText( strText );
		}

		Log.d("clipBoard", "复制内容到粘贴板" + strText);
	}
}
