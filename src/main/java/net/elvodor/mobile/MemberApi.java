package net.elvodor.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Client of the member service; each call blocks, so it runs on HOMEPAGE or WORKER. */
final class MemberApi {
    private static volatile String base;

    /**
     * Thrown for any answer outside 2xx; the message is the service's error text, shown to the
     * user as it is.
     */
    static final class RequestError extends Exception {
        final int status;

        RequestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private MemberApi() { }

    /** The setting member.api points the app at another service, e.g. a local one. */
    static void initialize(Context context) {
        base = System.getProperty("member.api", "https://member-portal.example/api/");
    }

    static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 == 2) return new JSONObject(read(connection.getInputStream()));
            String error = "";
            // An answer without a JSON error text falls back to naming the status.
            try { error = new JSONObject(read(connection.getErrorStream())).optString("error"); }
            catch (Exception ignored) { }
            throw new RequestError(status, error.isEmpty() ? "请求失败（" + status + "）。" : error);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = input) {
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
