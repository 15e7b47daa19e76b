/*
 * Stand-in for the host SDK's HTTP response: the status, the body of a 2xx answer, else the
 * reason the server gave.
 */
package sdk.main;

public class RetrofitResponse<T> {
    private final int code;
    private final T body;
    private final ErrorBody errorBody;

    public RetrofitResponse(int code, T body, String reason) {
        this.code = code;
        this.body = body;
        this.errorBody = isSuccessful() ? null : new ErrorBody(code + " " + reason);
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public ErrorBody errorBody() {
        return errorBody;
    }

    public static class ErrorBody {
        private final String reason;

        ErrorBody(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }
}
