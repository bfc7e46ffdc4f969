/*
 * Mutable holder for one server's nickname, address, user name and password; the no-argument
 * constructor leaves all four null.
 */
package com.zenlevel.comicviewerforubooquity.model;

public class ServerCredentials {

    private String nickName;
    private String ipAddress;
    private String userName;
    private String passWord;

    public ServerCredentials() {
        //empty
    }

    /**
     * The order is nickname, address, user name, password; arguments passed in another order are
     * stored in the wrong fields without any error.
     */
    public ServerCredentials(String nickName, String ipAddress, String userName, String passWord) {
        this.nickName = nickName;
        this.ipAddress = ipAddress;
        this.passWord = passWord;
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
