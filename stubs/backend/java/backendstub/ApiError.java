// Stand-in replacement of the app's backend for tests and tries: an answer with a non-zero code.
package backendstub;

/**
 * Thrown by a route to answer with this code and message in the envelope's header.
 */
final class ApiError extends RuntimeException {

    static final int ERROR = 1;
    static final int BINDING = 2;
    static final int SESSION = 3;

    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
