/*
 * Runs dictation over a PCM buffer supplied by the caller, using the com.iflytek.cloud
 * SpeechRecognizer, and reports the outcome to native code through GameMisc.SendMessage2CPP. Init
 * must run once before StartListen. StartListen writes the audio in 1280-byte chunks on a new
 * thread and then stops listening. The listener gathers partial texts into m_FinalString and sends
 * the whole text with code 201 on the last result, or code 202 with an empty string on error.
 * CancelListen only sets a flag that the next StartListen consumes.
 */
package com.lanrinex.sgzclient.Misc;

import android.os.Bundle;
import android.util.Log;

import com.lanrinex.sgzclient.MainActivity;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SteamSpeech {
    private SpeechRecognizer m_SR=null;
    /**
     * Holds the text joined across onResult calls. It is cleared when StartListen begins and again
     * at onBeginOfSpeech.
     */
    private String m_FinalString = "";
    /**
     * Set by CancelListen and reset by the next StartListen.
     */
    private boolean m_bCancel = false;
    private static final String TAG = "SteamSpeech";

    public void Init(){

        // The utility must be created with the application context before createRecognizer. The
        // recognizer is then configured for Mandarin dictation of 8000 Hz audio.
        SpeechUtility.createUtility(MainActivity.singleton.getApplication(), "appid=YOUR_APP_ID,force_login=true");
        m_SR=SpeechRecognizer.createRecognizer(MainActivity.singleton,mInitListener);
        m_SR.setParameter("domain","iat");
        m_SR.setParameter("language","zh_cn");
        m_SR.setParameter("text_encoding","utf-8");
        // Source -1 means audio comes through writeAudio rather than a microphone, which matches
        // how StartListen feeds the buffer. asr_ptt 0 asks for results without punctuation.
        m_SR.setParameter("audio_source","-1");
        m_SR.setParameter("sample_rate","8000");
        m_SR.setParameter("asr_ptt","0");
    }

    public void StartListen(final byte[] pcm) {
        // A pending cancel swallows this request: the flag is reset and native code gets error 202
        // without any audio being sent.
        if(m_bCancel)
        {
            m_bCancel = false;
            GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR,"");
            return ;
        }
        m_FinalString = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "StartListen ");
                int ret = m_SR.startListening(m_Listener);
                // When startListening fails, native code is told with an error (202).
                if (ret != 0) {
                    Log.d(TAG, "开始听写失败!!!" + ret);
                    GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR,"");
                } else {

                    // 将PCM数据转化为字节数组写入语音识别
                    ArrayList<byte[]> splitBuffer = splitBuffer(pcm, pcm.length, 1280);
                    // Example: a 3000-byte buffer becomes chunks of 1280, 1280 and 440 bytes. The
                    // 40 ms sleep after each write paces them, so three chunks take about 120 ms.
                    for (int i = 0; i < splitBuffer.size(); i++) {
                        try {
                            m_SR.writeAudio(splitBuffer.get(i), 0, splitBuffer.get(i).length);
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Ending the session after the last chunk lets the recognizer deliver its
                    // final result, marked isLast, to onResult.
                    m_SR.stopListening();
                    Log.d(TAG, "结束听写");
                }
            }
        }).start();


    }

    public void StopListen(){
    }
    /**
     * Does not affect a recognition already running. It only changes what the next StartListen
     * call does.
     */
    public void CancelListen(){
        m_bCancel = true;
    }



    /**
     * Only results and errors reach native code. The other callbacks only log.
     */
    private RecognizerListener m_Listener=new RecognizerListener() {
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            Log.d(TAG, "事件发生  "+eventType);
            Log.d(TAG, "事件发生参数1 " + arg1);
            Log.d(TAG, "事件发生参数2 " + arg2);
            Log.d(TAG, "事件发生参数2 " + arg2);

        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            String res = parseIatResult(result.getResultString());
            Log.d(TAG, "RecognizerResult " + result.getResultString());
            Log.d(TAG, "RecognizerResult message" + res);
            m_FinalString += res ;
            // isLast marks the last result; only then is the accumulated text sent with code 201.
            if(isLast == true){
                GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_COMPLETE,m_FinalString);
            }
        }

        @Override
        public void onError(SpeechError error) {
            Log.d(TAG, "SpeechError ");
            // Every recognizer error becomes code 202 with empty text, and the error details are
            // not forwarded.
            GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR,"");
        }

        @Override
        public void onBeginOfSpeech() {
            // Resets the accumulated text at the start of each detected utterance.
            m_FinalString = "";
            Log.d(TAG, "开始说话");
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d(TAG, "音量大小变化");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "结束说话");
        }
    };

    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                Log.d(TAG, "初始化失败，错误码："+code);
            }
        }
    };

    /**
     * Joins the first candidate word of each segment in the recognizer's JSON. For
     * {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} it returns "你好". A parse error stops the loop
     * and returns the words gathered so far, possibly an empty string.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
    /**
     * Copies the first length bytes of buffer into chunks of spsize bytes, with the last chunk
     * holding the remainder. Invalid sizes, a null buffer or a buffer shorter than length give an
     * empty list.
     */
    public ArrayList<byte[]> splitBuffer(byte[] buffer,int length,int spsize){
        ArrayList<byte[]> array = new ArrayList<byte[]>();
        if(spsize<=0||length<=0||buffer==null||buffer.length<length)
            return array;
        int size=0;
        while(size<length){
            int left=length-size;
            if(spsize<left){
                byte[] sbuffer = new byte[spsize];
                System.arraycopy(buffer, size, sbuffer, 0, spsize);
                array.add(sbuffer);
                size+=spsize;
            }else{
                byte[] sbuffer = new byte[left];
                System.arraycopy(buffer, size, sbuffer, 0,left);
                array.add(sbuffer);
                size+=left;
            }
        }
        return array;
    }

    //读取PCM文件
    public static byte[] readPCMFile(String path) {
        // Sizes the buffer from available() and fills it with one read. If the file cannot be
        // opened, the method returns null.
        InputStream inputStream = null;
        byte[] buffer = null;
        try {
            inputStream = new FileInputStream(new File(path));
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
}
