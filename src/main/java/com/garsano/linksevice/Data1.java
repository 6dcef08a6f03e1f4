package com.garsano.linksevice;

/**
 * Mutable holder with no validation; both fields start as null.
 */
class Data1
{
    public String token;
    public String msg;
}
