// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), written from this app's
// callers: RemoteContentProvider compares getErrorDetail() with "requestCancelledError", logs getMessage()
// and toString(), and hands the error to Provider.Error.networkError.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    /**
     * @param errorDetail "responseFromServerError", "parseError", "connectionError" or "requestCancelledError"
     * @param errorCode the HTTP status code, or 0 when the server gave none
     * @param errorBody the response body text, or null
     */
    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail + (errorCode != 0 ? " (HTTP " + errorCode + ")" : "")
                + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    @Override
    public String toString() {
        return "ANError{errorDetail=" + errorDetail + ", errorCode=" + errorCode + ", errorBody=" + errorBody
                + ", message=" + getMessage() + "}";
    }
}
