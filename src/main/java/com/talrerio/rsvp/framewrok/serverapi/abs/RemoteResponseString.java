package com.talrerio.rsvp.framewrok.serverapi.abs;

/**
 * Outcome of one HTTP call: whether it counted as success, the response body (or the exception
 * text when no response came), and the HTTP status code (0 when no response came).
 */
public class RemoteResponseString {

    private boolean success;
    private String message;
    private int status;

    public RemoteResponseString(boolean success, String message, int status) {
        this.success = success;
        this.message = message;
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
