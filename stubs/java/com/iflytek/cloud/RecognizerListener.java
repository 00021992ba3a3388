// Stand-in for the iFlytek speech recogniser, which cannot run here; see README.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onEvent(int eventType, int arg1, int arg2, Bundle bundle);

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onBeginOfSpeech();

    void onVolumeChanged(int volume, byte[] data);

    void onEndOfSpeech();
}
