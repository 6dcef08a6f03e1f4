/*
 * The content type is guessed from the key's file name, else application/octet-stream, rather than
 * read from a server reply.
 */
package com.alibaba.sdk.android.oss.model;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Stand-in for the object storage download result. Its stream calls the request's progress
 * callback with (bytes read so far, total) while the caller reads it.
 */
public class GetObjectResult {
    private final InputStream objectContent;
    private final long contentLength;
    private final ObjectMetadata metadata = new ObjectMetadata();

    public GetObjectResult(GetObjectRequest request, InputStream in, long contentLength) {
        this.contentLength = contentLength;
        String type = URLConnection.guessContentTypeFromName(request.getObjectKey());
        metadata.setContentType(type != null ? type : "application/octet-stream");
        this.objectContent = new FilterInputStream(in) {
            private long read = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    read += n;
                    if (request.getProgressListener() != null) {
                        request.getProgressListener().onProgress(request, read, contentLength);
                    }
                }
                return n;
            }
        };
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public long getContentLength() {
        return contentLength;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }
}
