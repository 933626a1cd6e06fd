/*
 * Stand-in for the Fast Android Networking library (see com.androidnetworking.AndroidNetworking):
 * a failed request. getErrorDetail() gives the kind of failure: "connectionError" when no response came, or
 * "responseFromServerError" when the server answered with an error status.
 */
package com.androidnetworking.error;

/**
 * Lacks the library's getErrorCode and getErrorBody.
 */
public class ANError extends Exception {
    private final String errorDetail;

    public ANError(String errorDetail, String message, Throwable cause) {
        super(message, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String toString() {
        return "ANError[" + errorDetail + "]: " + getMessage();
    }
}
