// Stand-in for the iFlytek speech recogniser, which cannot run here; see README.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
