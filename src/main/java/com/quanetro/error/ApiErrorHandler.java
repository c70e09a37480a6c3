/*
 * Turns an HTTP status code and response body into a logged error and a thrown CustomException
 * that carries a short message for the user. A static table maps known status codes to these
 * messages, and the constructor fills it. At least one instance must therefore be built before a
 * lookup can find anything. logCommonErrors never returns normally.
 */
package com.quanetro.error;

import com.quanetro.CustomException;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

@Slf4j
public class ApiErrorHandler {

    /**
     * Static and shared by every instance. Each constructor call puts the same eleven entries
     * again, so building more instances leaves the table unchanged.
     */
    private static final Map<Integer, String> ERROR_MESSAGES = new HashMap<>();

    public ApiErrorHandler() {
        ERROR_MESSAGES.put(HttpStatus.SC_UNAUTHORIZED, "Invalid credentials; please provide valid credentials.");
        ERROR_MESSAGES.put(HttpStatus.SC_BAD_REQUEST, "Please check the request provided.");
        ERROR_MESSAGES.put(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Kindly reset the permissions.");
        ERROR_MESSAGES.put(HttpStatus.SC_FORBIDDEN, "Please revoke the permissions provided.");
        ERROR_MESSAGES.put(HttpStatus.SC_NOT_FOUND, "Provided resource not found.");
        ERROR_MESSAGES.put(HttpStatus.SC_METHOD_NOT_ALLOWED, "Please recheck the requested method.");
        ERROR_MESSAGES.put(HttpStatus.SC_CONFLICT, "Cannot process the request due to conflict in the target; please retry.");
        ERROR_MESSAGES.put(HttpStatus.SC_REQUEST_TIMEOUT, "Request timeout; kindly check connectivity or try again later.");
        ERROR_MESSAGES.put(HttpStatus.SC_BAD_GATEWAY, "Invalid request; kindly refresh the page and try again.");
        ERROR_MESSAGES.put(HttpStatus.SC_SERVICE_UNAVAILABLE, "Service unavailable; please wait and try again later.");
        ERROR_MESSAGES.put(HttpStatus.SC_GATEWAY_TIMEOUT, "Unable to receive response on time; please wait and try again later.");
    }

    /**
     * Always ends in an exception. A status in the table, such as 404, gets its stored message.
     * Any other status, such as 418, gets "Unknown response status: 418". The status and raw body
     * are logged in both cases.
     */
    public void logCommonErrors(int responseStatus, String responseBody) {
        if (ERROR_MESSAGES.containsKey(responseStatus)) {
            handleError(responseStatus, responseBody, ERROR_MESSAGES.get(responseStatus));
        } else {
            handleError(responseStatus, responseBody, "Unknown response status: " + responseStatus);
        }
    }

    /**
     * The raw body goes only to the log. The caller receives just the message inside the
     * CustomException.
     */
    private void handleError(int status, String responseBody, String message) {
        log.error("Response status {}: {}", status, responseBody);
        throw new CustomException(message);
    }
}
