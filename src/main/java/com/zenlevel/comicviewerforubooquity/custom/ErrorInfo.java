package com.zenlevel.comicviewerforubooquity.custom;

/**
 * A failed server check as the main screen reports it: the server's status message. The HTTP
 * response code it comes with is not needed by the screen.
 */
public class ErrorInfo {

    private String message;

    public ErrorInfo(int responseCode, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
