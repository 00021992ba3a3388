package com.lanrinex.sgzclient.update;

/**
 * What VersionUpdate tells about a check and its download. Every call comes on the update thread.
 */
public interface VersionUpdateListener {

	/**
	 * @return true when the update is to be downloaded
	 */
	boolean onFoundNewVersion(String version, String releaseDate);

	void onDownloadStart(String url, long total);

	void onDownloadProgress(String url, long current, long total);

	/**
	 * file is the downloaded package's local path, which the view hands to install.
	 */
	void onDownloadComplete(String url, String file);
}
