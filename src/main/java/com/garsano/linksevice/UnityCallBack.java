/*
 * Declares a callback that receives a single string result.
 */
package com.garsano.linksevice;

interface UnityCallBack {
    void OnSuccess(String content);
}
