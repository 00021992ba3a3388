/*
 * Exposes the launcher icon's drawable id as the default icon.
 */
package com.lanrinex.sgzclient;

import com.tencent.tmgp.scsg.R;

public class Resources
{
	public static int DefaultIcon = R.drawable.ic_launcher;
}
