/*
 * Public string fields for one outgoing request, including centre, user, admin and version.
 */
package com.garsano.linksevice;

class msg_send {
    //总中心标识
    public String CentralNo;
    //用户名
    public String userPid;

    public String adminUser;
    //版本号
    public String version;
    public String mark;
    public String mentquantity;
    public String mentmid;
}
