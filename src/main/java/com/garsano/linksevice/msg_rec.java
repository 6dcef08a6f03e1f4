package com.garsano.linksevice;

/**
 * Public-field holder for a received reply: flag, msg, a Data1 payload and sign.
 */
class msg_rec {
    public String flag;
    public String msg;
    public Data1 data;
    public String sign;
}
