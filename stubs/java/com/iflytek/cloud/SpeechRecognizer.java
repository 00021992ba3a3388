// Stand-in for the iFlytek speech recogniser, which cannot run here; see README.
// No recogniser runs here: it takes the audio written and, on stop, answers one last result with
// no words, or an error when no audio came.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";
    /** The error of a session that got no audio. */
    public static final int ERROR_NO_SPEECH = 10118;

    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;
    private long received;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null)
            initListener.onInit(0);
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener l) {
        listener = l;
        received = 0;
        listener.onBeginOfSpeech();
        return 0;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        Log.d(TAG, "writeAudio(" + length + ")");
        received += length;
        return 0;
    }

    /**
     * Results come at once on the calling thread. iFlytek's recogniser answers later from its
     * session.
     */
    public void stopListening() {
        RecognizerListener l = listener;
        listener = null;
        if (l == null)
            return;
        l.onEndOfSpeech();
        if (received == 0)
            l.onError(new SpeechError(ERROR_NO_SPEECH, "no audio"));
        else
            l.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[]}"), true);
    }
}
