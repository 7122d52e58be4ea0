/*
 * Receives the outcome of an asynchronous request: either a success value, or an error code, a
 * message and details.
 */
package unnamed;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
