/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.tencent.tmgp.scsg;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String JPUSH_MESSAGE = "com.tencent.tmgp.scsg.permission.JPUSH_MESSAGE";
    }
}
