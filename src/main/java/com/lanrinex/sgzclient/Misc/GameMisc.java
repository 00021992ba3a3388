/*
 * Relays speech commands from native code to one lazily created SteamSpeech and declares the
 * native entry point that results flow back through. Audio arrives as a PCM byte array, while stop
 * and cancel arrive as integer codes in the 100s. SteamSpeech sends codes 201 and 202 back through
 * SendMessage2CPP, with the recognized text or an empty string.
 */
package com.lanrinex.sgzclient.Misc;

import android.util.Log;

public class GameMisc {
    public static final int C2J_SPEECH_START = 101;
    public static final int C2J_SPEECH_STOP = 102;
    public static final int C2J_SPEECH_CANCEL = 103;

    public static final int J2C_SPEECH_COMPLETE = 201;
    public static final int J2C_SPEECH_ERROR = 202;
    private static final String TAG = "SteamSpeech";

    private static SteamSpeech m_SS;


    public static void Init(){
        if(m_SS==null){
            m_SS=new SteamSpeech();
            m_SS.Init();
        }
    }

    public static void SpeechOperation(byte[] pcm){  //开始监听
        Log.d(TAG, "m_SS.StartListen");
        m_SS.StartListen(pcm);
    }

    /**
     * Creates the recognizer on first use. Codes other than stop and cancel, including
     * C2J_SPEECH_START, reach the default branch and do nothing.
     */
    public static void SpeechOperation(int nType){
        Log.d(TAG,"操作类型是"+nType);
        if(m_SS==null)
            Init();
        switch (nType){
            case C2J_SPEECH_STOP:{    //结束监听
                Log.d(TAG, "m_SS.StopListen");
                m_SS.StopListen();
            }break;
            case C2J_SPEECH_CANCEL:{  //取消监听
                Log.d(TAG, "m_SS.CancelListen");
                m_SS.CancelListen();
            }
            default:break;
        }
    }

    public static native void SendMessage2CPP(int message,String s);

}
