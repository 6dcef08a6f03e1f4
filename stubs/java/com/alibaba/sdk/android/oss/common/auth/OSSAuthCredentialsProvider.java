package com.alibaba.sdk.android.oss.common.auth;

/**
 * Stand-in for the object storage sign-in (a token service, not rebuilt here): the local folder
 * asks for no credentials, so the address is never called.
 */
public class OSSAuthCredentialsProvider {
    public OSSAuthCredentialsProvider(String authServerUrl) {
    }
}
