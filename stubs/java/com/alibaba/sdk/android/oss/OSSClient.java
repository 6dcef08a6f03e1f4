package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the object storage client: the storage server can't be had, so objects are served
 * from a local folder named by the system property oss.root, as &lt;oss.root&gt;/&lt;bucket&gt;/&lt;key&gt;.
 * The endpoint is not called.
 */
public class OSSClient implements OSS {

    public OSSClient(Context context, String endpoint, OSSAuthCredentialsProvider credentialProvider,
                     ClientConfiguration conf) {
    }

    @Override
    public GetObjectResult getObject(GetObjectRequest request) throws ClientException, ServiceException {
        File root = new File(System.getProperty("oss.root", "oss"));
        File object = new File(new File(root, request.getBucketName()), request.getObjectKey());
        if (!object.isFile()) {
            throw new ServiceException("NoSuchKey", "local", root.getAbsolutePath(),
                    "The specified key does not exist: " + request.getBucketName() + "/" + request.getObjectKey());
        }
        try {
            return new GetObjectResult(request, new FileInputStream(object), object.length());
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }
}
