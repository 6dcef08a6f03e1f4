package com.alibaba.sdk.android.oss;

/** Stand-in for the object storage client's local failure (here: the object can't be read). */
public class ClientException extends Exception {
    public ClientException(Throwable cause) {
        super(cause);
    }
}
