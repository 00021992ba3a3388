// Stand-in for the NaNo box host app, which is not here; see README. No box gives a mark.
package com.lanrinex.nanobox;

public class NaNoSDK {
    private static final NaNoSDK instance = new NaNoSDK();

    public static NaNoSDK getInstance() {
        return instance;
    }

    /** The box's platform mark, or null when no box gave one. */
    public String getPlatformMark() {
        return null;
    }
}
