/*
 * Sends one HTTP request to UrlUtils.portal() plus the path, with an optional JSON body and bearer
 * token. It packs the status code and the UTF-8 body text into an ApiResponse. Error statuses
 * still return whatever body the server sent.
 */
package app.obvaro.internal;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import netz.ApiResponse;

import org.json.JSONObject;

/**
 * JSON requests to the portal's API with the device token as bearer. A failed connection answers
 * code -1 and never throws.
 */
public abstract class ApiClient {

    public static ApiResponse request(String method, String path, JSONObject body, String token) {
        HttpURLConnection conn = null;
        try {
            // The origin is read on every call, so a change to the obvaro.portal property takes
            // effect on the next request.
            conn = (HttpURLConnection) new URL(UrlUtils.portal() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // For non-2xx codes the body comes from the error stream, which can be null. In that
            // case text stays empty and only the code is meaningful.
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream strom = in) {
                    text = new String(strom.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new ApiResponse(code, text);
        } catch (Exception e) {
            // Any exception ends up as code -1 with an empty body. This includes a connect timeout
            // after 10 s, a read timeout after 15 s, a bad URL or a write failure.
            return new ApiResponse(-1, "");
        } finally {
            if (conn != null) {
                // Runs on every path, including the -1 one, so no connection stays open after the
                // call.
                conn.disconnect();
            }
        }
    }
}
