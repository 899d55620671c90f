package netz;

/** Status code and body text of one answer from the portal's API. */
public final class ApiResponse {
    public final int code;
    public final String body;

    public ApiResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
