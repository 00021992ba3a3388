package com.lanrinex.sg2d.android;

/**
 * Shows an error that stops initialization. SG2DAppIniter hands its errors to one of these.
 */
public interface SG2DErrorReporter
{
	/**
	 * The tests show titles naming the failed step, such as "InitApp" or "InstallRes".
	 */
	void reportError(String title, String message);
}
