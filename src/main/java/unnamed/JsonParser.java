package unnamed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonParser {

    /**
     * The top-level keys of a JSON object with their values as strings; empty for null or bad JSON.
     */
    public static Map<String, String> parseToMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into text, so a number 120 becomes "120".
                map.put(key, object.getString(key));
            }
        } catch (Exception e) {
            // Cleared so a failure part-way never returns a partial map.
            map.clear();
        }
        return map;
    }
}
