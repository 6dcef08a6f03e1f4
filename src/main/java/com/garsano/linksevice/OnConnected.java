/*
 * Declares a callback that receives one boolean success flag.
 */
package com.garsano.linksevice;

interface OnConnected{
    void onSuccess(boolean success);
}
