package com.garsano.linksevice;

/**
 * Public-field holder for a received reply: flag, msg, a msg_data payload and sign.
 */
class msg_rec {
    public String flag;
    public String msg;
    public msg_data data;
    public String sign;
}
