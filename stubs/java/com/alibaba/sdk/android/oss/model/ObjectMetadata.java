package com.alibaba.sdk.android.oss.model;

/** Stand-in for the object storage metadata: the content type. */
public class ObjectMetadata {
    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
