/*
 * Receives each decoded command as a code, a mode and text.
 */
package com.garsano.linksevice;

import org.json.JSONException;

interface receveListener {
    void onSuccess(int code, int switchMode, String data) throws JSONException;
}
