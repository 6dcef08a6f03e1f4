/*
 * Holds a token and a message text as public fields.
 */
package com.garsano.linksevice;

class msg_data
{
    public String token;
    public String msg;
}
