/*
 * Turns each VersionUpdateListener call from the update thread into UI-thread work on the given
 * activity. onFoundNewVersion blocks its caller on a latch until a dialog button is pressed, then
 * returns the answer, while the download calls only post their work and return. onDownloadStart
 * creates the progress dialog that the later progress and completion posts update and dismiss, so
 * it has to come first.
 */
package com.lanrinex.sgzclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanrinex.sgzclient.LanguageTips;

import java.util.concurrent.CountDownLatch;

/**
 * The update's dialogs: asks the player whether to update, shows the download's progress and
 * offers the finished package for install.
 */
public class VersionUpdateView implements VersionUpdateListener {

	private Activity mActivity;

	private ProgressDialog mProgress;

	public VersionUpdateView(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Blocks the update thread until the player has answered.
	 */
	public boolean onFoundNewVersion(final String version, String releaseDate) {
		// A one-element array lets the click listener write the answer that this thread reads
		// after the latch opens.
		final boolean[] accepted = new boolean[1];
		final CountDownLatch answered = new CountDownLatch(1);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is not cancelable, so only a button press can release the latch;
				// otherwise the update thread could wait for ever.
				new AlertDialog.Builder(mActivity).setTitle(LanguageTips.getLanguageTips(0) + " " + version)
						.setMessage(LanguageTips.getLanguageTips(9)).setCancelable(false)
						.setPositiveButton(LanguageTips.getLanguageTips(10), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								accepted[0] = true;
								answered.countDown();
							}
						}).setNegativeButton(LanguageTips.getLanguageTips(11), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								answered.countDown();
							}
						}).show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			// An interrupted wait counts as a refusal, so no download starts.
			return false;
		}
		return accepted[0];
	}

	public void onDownloadStart(String url, final long total) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Created on the UI thread; the progress and completion posts come later from the
				// same thread and run after this one, which is why mProgress is set by the time
				// they use it.
				mProgress = new ProgressDialog(mActivity);
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setTitle(LanguageTips.getLanguageTips(6));
				mProgress.setMessage(LanguageTips.getLanguageTips(24));
				mProgress.setCancelable(false);
				mProgress.setMax((int) total);
				mProgress.show();
			}
		});
	}

	public void onDownloadProgress(String url, final long current, long total) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setProgress((int) current);
			}
		});
	}

	public void onDownloadComplete(String url, final String file) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mProgress.dismiss();
				new AlertDialog.Builder(mActivity).setTitle(LanguageTips.getLanguageTips(12))
						.setMessage(LanguageTips.getLanguageTips(13) + "\n" + LanguageTips.getLanguageTips(7))
						.setPositiveButton(LanguageTips.getLanguageTips(14), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VersionUpdate.installAPK(mActivity, file);
							}
						}).setNegativeButton(LanguageTips.getLanguageTips(1), null).show();
			}
		});
	}
}
