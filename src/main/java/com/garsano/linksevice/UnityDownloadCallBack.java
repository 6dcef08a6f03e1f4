/*
 * Declares a callback that receives download progress as a string.
 */
package com.garsano.linksevice;

interface UnityDownloadCallBack {
    void downloadProgress(String content);
}
