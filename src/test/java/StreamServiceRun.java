/*
 * Drives YPYStreamService from the command line under Robolectric. It fills PlaybackManager from
 * the radios property, writes the given settings into the default shared preferences, then sends
 * each action as a start intent. After each action it lets about four seconds pass, both in real
 * time for the network threads and on the main looper. It then prints every new broadcast with its
 * value, followed by the notification's radio name and info line, or a line saying there is none.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.net.timaia.model.RadioModel;
import com.net.timaia.stream.service.YPYStreamService;

import net.julioiglesias.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackManager;

/**
 * The start of the app: plays the host's part for YPYStreamService, with Robolectric's
 * ShadowMediaPlayer as the audio device. Not a test; run it with
 * mvn -q test -Dtest=StreamServiceRun -Dradios="Name|link,Name|link" -Dactions=PLAY,NEXT,TOGGLE_PLAYBACK,STOP
 * and settings as -Dsingle_radio_mode=true -Dcover_art_source=<link> -Dsleep_minutes=<n>
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class StreamServiceRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<RadioModel> radios = new ArrayList<>();
        // Each entry is split at its first bar only, so a link may contain bars. The tags are left
        // null.
        for (String radio : System.getProperty("radios", "").split(",")) {
            String[] nameAndLink = radio.split("\\|", 2);
            radios.add(new RadioModel(nameAndLink[0], null, nameAndLink[1]));
        }
        PlaybackManager.getInstance().setRadios(radios, 0);
        // the settings, as -D<key>=<value>
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Boolean.getBoolean reads the same system property and is true only for "true", ignoring
        // case.
        if (System.getProperty("single_radio_mode") != null)
            settings.putBoolean("single_radio_mode", Boolean.getBoolean("single_radio_mode"));
        if (System.getProperty("cover_art_source") != null)
            settings.putString("cover_art_source", System.getProperty("cover_art_source"));
        // Written on every run: when the property is absent it is 0, which turns the sleep timer
        // off.
        settings.putInt("sleep_minutes", Integer.getInteger("sleep_minutes", 0)).commit();
        // Each data source is reported as an endless stream that takes 500 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));

        ServiceController<YPYStreamService> controller = null;
        // startId grows with each command, as the system's would. printed counts the broadcasts
        // already shown, so each one is printed once across all actions.
        int startId = 0, printed = 0;
        for (String action : System.getProperty("actions", "PLAY").split(",")) {
            Intent intent = new Intent(app, YPYStreamService.class).setAction(app.getPackageName() + ".action.ACTION_" + action);
            // a service that stopped itself is created anew by the next start, as the system does
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                if (controller != null)
                    controller.destroy();
                controller = Robolectric.buildService(YPYStreamService.class, intent).create();
            }
            System.out.println("> " + action);
            controller.withIntent(intent).startCommand(0, ++startId);
            // Forty rounds of 100 ms real sleep plus 100 ms of looper time give the background
            // threads real time and advance the main looper's clock for posted and delayed work.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
                for (; printed < broadcasts.size(); printed++) {
                    Intent broadcast = broadcasts.get(printed);
                    Object value = broadcast.getExtras().get("value");
                    // as a screen does, UPDATE_INFO shows the radio's title
                    if (broadcast.getStringExtra("KEY_ACTION").endsWith("UPDATE_INFO"))
                        value = PlaybackManager.getInstance().getCurrentRadio().getMetaData();
                    System.out.println("  " + broadcast.getStringExtra("KEY_ACTION") + (value == null ? "" : " " + value));
                }
            }
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            // A notification left behind after the foreground was stopped is no longer shown, so
            // it counts as none.
            if (notification != null && !shadowOf(controller.get()).isForegroundStopped()) {
                View view = notification.contentView.apply(app, new FrameLayout(app));
                System.out.println("  notification: " + ((TextView) view.findViewById(R.id.tv_radio_name)).getText()
                        + " | " + ((TextView) view.findViewById(R.id.tv_info)).getText());
            } else {
                System.out.println("  no notification");
            }
        }
    }
}
