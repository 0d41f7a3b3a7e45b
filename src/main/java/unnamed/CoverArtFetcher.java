package unnamed;

import org.json.JSONObject;

/**
 * Looks a song up at a cover-art source that answers as the iTunes Search API does.
 */
public class CoverArtFetcher {

    public static String getImageUrl(String title, String artist, String source) {
        // A null part counts as empty, so artist null and title "Hey" give the term "Hey".
        String term = ((artist == null ? "" : artist) + " " + (title == null ? "" : title)).trim();
        String response = HttpClient.downloadString(source + "?term=" + UrlEncoder.encode(term) + "&entity=song&limit=1");
        try {
            // A failed download, an answer with no results or no artworkUrl100 all give null.
            return new JSONObject(response).getJSONArray("results").getJSONObject(0).getString("artworkUrl100");
        } catch (Exception e) {
            return null;
        }
    }
}
