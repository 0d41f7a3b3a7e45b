/*
 * Reads two named settings from the default shared preferences. Each getInstance call builds a new
 * wrapper around them, so nothing is cached between reads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings of the app, in its default shared preferences.
 */
@SuppressWarnings("deprecation")
public class AppPreferences {

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public boolean isSingleRadioMode() {
        return preferences.getBoolean("single_radio_mode", false);
    }

    public String getCoverArtSource() {
        // An unset setting falls back to the default search endpoint given here.
        return preferences.getString("cover_art_source", "https://itunes.apple.com/search");
    }
}
