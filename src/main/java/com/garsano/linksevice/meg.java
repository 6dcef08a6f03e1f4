/*
 * Message defaults: id 1000, param 0, value with both fields OFF.
 */
package com.garsano.linksevice;

class meg {
    int     id = 1000;
    int     param = 0;
    String  value = "{\"normaluser\":{\"pid\":\"OFF\",\"message\":\"OFF\"}}";

}
