package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The sleep timer's minutes, set in the settings; 0 is off.
 */
@SuppressWarnings("deprecation")
public class SleepTimerSettings {

    public static int getSleepMinutes(Context context) {
        // An int value. A key saved as another type makes getInt throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sleep_minutes", 0);
    }
}
