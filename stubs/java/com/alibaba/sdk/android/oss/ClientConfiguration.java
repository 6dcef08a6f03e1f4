package com.alibaba.sdk.android.oss;

/** Stand-in for the object storage client's settings: the local folder needs none of them. */
public class ClientConfiguration {
    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setSocketTimeout(int socketTimeout) {
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
    }

    public void setHttpDnsEnable(boolean httpDnsEnable) {
    }
}
