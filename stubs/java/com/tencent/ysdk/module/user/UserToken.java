// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
package com.tencent.ysdk.module.user;

/** One sign-in token: its type and value. */
public class UserToken {
    public int type;
    public String value = "";
}
