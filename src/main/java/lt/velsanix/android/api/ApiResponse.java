/*
 * Holds the result of one ApiRequest.execute call: the HTTP status, the decoded body text and any
 * exception, with status -1 meaning no HTTP response was obtained.
 */
package lt.velsanix.android.api;

public class ApiResponse {
    private final int statusCode;
    private final String body;
    /**
     * Not final because only the three-argument constructor sets it; otherwise it stays null.
     */
    private Exception error;

    public ApiResponse(int code, String body) {
        this.statusCode = code;
        this.body = body;
    }

    public ApiResponse(int code, String body, Exception e) {
        this(code, body);
        this.error = e;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "(responseCode[" + this.statusCode + "] responseBody[" + this.body + "])";
    }
}
