package com.garsano.linksevice;

import org.json.JSONException;

interface installreceveListener {
    /**
     * 下载状态改变receve
     * @param txt 当前下载的路径/package名
     * @param tag 当前下载的进度或状态码
     */
    public void onSuccess(String txt, float tag) throws JSONException;
}
