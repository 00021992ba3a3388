package com.lanrinex.sgzclient;

public class Resources
{
	/**
	 * Resource id of the default icon. It must match the drawable id generated for this build.
	 */
	public static int DefaultIcon = 2130837568;
}
