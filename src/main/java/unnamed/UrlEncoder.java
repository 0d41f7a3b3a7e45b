/*
 * Form-encodes a value as UTF-8, so spaces become +. Null gives an empty string.
 */
package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlEncoder {

    public static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
