package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {

    /**
     * A GET of the link: the body as UTF-8, or null on a failure or an answer other than 200.
     */
    public static String downloadString(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            // The 10 s limits apply to connecting and to each read, not to the whole download.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any other status, 204 and 206 included, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream()) {
                // The whole body is held in memory.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
