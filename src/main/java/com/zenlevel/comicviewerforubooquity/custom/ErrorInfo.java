package com.zenlevel.comicviewerforubooquity.custom;

/**
 * A failed server check as the main screen reports it: the HTTP response code and the server's
 * status message.
 */
public class ErrorInfo {

    private int responseCode;
    private String message;

    public ErrorInfo(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }
}
