package com.zenlevel.comicviewerforubooquity.archive;

/**
 * Outcome of a server check (ArchiveCheckTask): whether the server answered with HTTP 200, the
 * response code it gave and its status message.
 */
public class ArchiveResult {

    private boolean successful;
    private int responseCode;
    private String message;

    public ArchiveResult(boolean successful, int responseCode, String message) {
        this.successful = successful;
        this.responseCode = responseCode;
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }
}
