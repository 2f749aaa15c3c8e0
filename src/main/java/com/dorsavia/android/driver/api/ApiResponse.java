/*
 * Holds the outcome of one server call: status, HTTP code, message, JSON body and any exception.
 */
package com.dorsavia.android.driver.api;

import org.json.JSONObject;

/**
 * Result of a server call. Status 1 is success, -1 failure, -2 no GCM id; a fresh response (0) is
 * not a success.
 */
public class ApiResponse {

    /**
     * These fields are package-private, so DriverApiHelper.call fills httpCode and data directly.
     */
    int status;
    int httpCode;
    String message;
    JSONObject data;
    Exception exception;

    /**
     * Leaves status at 0, which isSuccess rejects.
     */
    public ApiResponse() {
    }

    public ApiResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccess() {
        // Only 1 counts as success, and hasError is its exact inverse, so 0, -1 and -2 are all
        // errors.
        return status == 1;
    }

    public boolean hasError() {
        return status != 1;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public JSONObject getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
