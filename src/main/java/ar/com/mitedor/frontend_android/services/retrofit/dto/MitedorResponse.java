package ar.com.mitedor.frontend_android.services.retrofit.dto;

/**
 * Envelope of every Retrofit answer: a header with the result code and error message, and the
 * body of type T. MitedorRequestObject reads the code to pick the callback.
 */
public class MitedorResponse<T> {

    private Header header;

    private T body;

    public Header getHeader() {
        return header;
    }

    /**
     * Null when the server sends no body, e.g. for calls typed with Void.
     */
    public T getBody() {
        return body;
    }

    /**
     * code 0 is success, 1 an error, 2 a binding error and 3 an expired session. error holds the
     * message for the user and is null on success.
     */
    public static class Header {
        private int code;
        private String error;

        public int getCode() {
            return code;
        }

        public String getError() {
            return error;
        }
    }
}
