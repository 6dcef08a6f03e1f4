package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

/**
 * Stand-in for the object storage client's interface (the storage server can't be had here):
 * only the call that the program makes.
 */
public interface OSS {
    GetObjectResult getObject(GetObjectRequest request) throws ClientException, ServiceException;
}
