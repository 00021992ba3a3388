package com.lanrinex.sgzclient;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the activity's UI thread and returns only once it has run, so a worker thread can
 * read what the work left behind.
 */
public class UIThreadSynter {

    private Activity mActivity;

    public UIThreadSynter(Activity activity) {
        mActivity = activity;
    }

    public void run(final Runnable work) {
        final CountDownLatch done = new CountDownLatch(1);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    work.run();
                } finally {
                    // This is in finally, so work that throws still frees the waiting thread.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt it returns without waiting and keeps the flag set; the work may still
            // run later.
            Thread.currentThread().interrupt();
        }
    }
}
