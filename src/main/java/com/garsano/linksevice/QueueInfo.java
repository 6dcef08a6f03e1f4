/*
 * Groups an action id, text and integer parameter as public fields.
 */
package com.garsano.linksevice;

class QueueInfo {
    public int actionId;
    public String actionString;
    public int actionParam;
}
