package com.alibaba.sdk.android.oss.common;

/** Stand-in for the object storage client's log switch; the local folder logs nothing. */
public class OSSLog {
    public static void enableLog() {
    }
}
