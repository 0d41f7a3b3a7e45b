/*
 * Starts YPYStreamService with action intents through a single ServiceController and checks the
 * broadcasts it sends, the shadow MediaPlayer's state and source, the views of the foreground
 * notification, and PlaybackManager. Each test begins with two radios at index 0 and the cover-art
 * source pointed at the stub. The first send creates the service, and tearDown destroys it.
 * Results of work on network threads are waited for with await, which sleeps and idles the main
 * looper; results that come straight from onStartCommand are checked right after send.
 */
package com.net.timaia.stream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.net.timaia.XMultiRadioMainActivity;
import com.net.timaia.XSingleRadioMainActivity;
import com.net.timaia.model.RadioModel;

import net.julioiglesias.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.PlaybackManager;

/**
 * The jobs of the service, started by intents as the app starts it. The radio stream, the cover
 * search and the songs API are those of stubs/RadioStub.java, which must run on this machine.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class YPYStreamServiceTest {

    /**
     * The base of every stub link used here.
     */
    static final String STUB = "http://127.0.0.1:8765";

    final Application app = RuntimeEnvironment.getApplication();
    final RadioModel radioA = new RadioModel("Radio A", "Pop", STUB + "/a.mp3");
    final RadioModel radioB = new RadioModel("Radio B", "Jazz", STUB + "/b.mp3");
    ServiceController<YPYStreamService> controller;
    /**
     * The shadow of the most recently created MediaPlayer, set by the create listener, so it moves
     * to each new player the service builds.
     */
    ShadowMediaPlayer player;
    int startId;

    @Before
    public void setUp() {
        // Every source plays as an endless stream that is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cover_art_source", STUB + "/search").commit();
        // Resets the shared singleton to the first of the two radios before each test.
        PlaybackManager.getInstance().setRadios(Arrays.asList(radioA, radioB), 0);
    }

    //the service's readers of the stream stop with it, before the next test
    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    void send(String action) {
        // An action is the package name plus .action.ACTION_ and the name, for example PLAY. The
        // broadcasts carry the same suffix in KEY_ACTION without the package.
        Intent intent = new Intent(app, YPYStreamService.class).setAction(app.getPackageName() + ".action.ACTION_" + action);
        // The service is created once, from the first intent, and then reused, even after it has
        // stopped itself.
        if (controller == null)
            controller = Robolectric.buildService(YPYStreamService.class, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Strips the suffix, so a KEY_ACTION of .action.ACTION_NEXT is listed as NEXT.
     */
    List<String> events() {
        List<String> events = new ArrayList<>();
        //a copy, as the service also broadcasts from its network threads
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            events.add(intent.getStringExtra("KEY_ACTION").replace(".action.ACTION_", ""));
        return events;
    }

    Intent last(String event) {
        List<Intent> intents = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        // Searches from the end, so the newest broadcast of that action is returned; null when
        // there is none.
        for (int i = intents.size() - 1; i >= 0; i--)
            if (intents.get(i).getStringExtra("KEY_ACTION").equals(".action.ACTION_" + event))
                return intents.get(i);
        return null;
    }

    //Runs the main looper until the condition holds, for what the background threads post
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void play() throws InterruptedException {
        send("PLAY");
        await(() -> events().contains("PLAY"));
    }

    View notification() {
        // Applies the RemoteViews of the last foreground notification to real views so their texts
        // and drawables can be read.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View view, int id) {
        // Reads the resource id that the button's drawable was created from.
        return shadowOf(((ImageButton) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPlaysTheCurrentRadioInTheForeground() throws Exception {
        play();
        // Only the last four broadcasts are compared, in this order, since others may come before
        // them.
        assertEquals(Arrays.asList("LOADING", "NEXT", "DIMINISH_LOADING", "PLAY"), events().subList(events().size() - 4, events().size()));
        assertTrue(player.isReallyPlaying());
        // A plain .mp3 link comes back from getLinkRadio unchanged, so the player's source is the
        // radio's own link.
        assertEquals(DataSource.toDataSource(radioA.getLinkRadio(app)), player.getDataSource());
        View view = notification();
        assertEquals("Radio A", text(view, R.id.tv_radio_name));
        // With no song known yet, the info line shows the radio's tags.
        assertEquals("Pop", text(view, R.id.tv_info));
        assertEquals(R.drawable.ic_pause_white_36dp, image(view, R.id.btn_play));
    }

    @Test
    public void playlistLinksGiveTheirStream() {
        // Both playlist kinds served by the stub resolve to its stream link. A playlist the stub
        // does not serve gives null, and a plain link comes back unchanged.
        assertEquals(STUB + "/stream", new RadioModel("P", "", STUB + "/radio.pls").getLinkRadio(app));
        assertEquals(STUB + "/stream", new RadioModel("M", "", STUB + "/radio.m3u").getLinkRadio(app));
        assertNull(new RadioModel("X", "", STUB + "/missing.pls").getLinkRadio(app));
        assertEquals(STUB + "/a.mp3", radioA.getLinkRadio(app));
    }

    @Test
    public void togglePausesAndResumes() throws Exception {
        play();
        // Pausing and resuming happen within the start command, so no await is needed.
        send("TOGGLE_PLAYBACK");
        assertEquals("PAUSE", events().get(events().size() - 1));
        assertFalse(player.isReallyPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, image(notification(), R.id.btn_play));
        send("TOGGLE_PLAYBACK");
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void nextAndPreviousStopWithAnErrorPastTheEnds() throws Exception {
        play();
        send("NEXT");
        // Switching radios finishes in background work, so the test waits for the new source to be
        // playing.
        await(() -> player.isReallyPlaying() && player.getDataSource().equals(DataSource.toDataSource(STUB + "/b.mp3")));
        assertEquals("Radio B", text(notification(), R.id.tv_radio_name));
        // Past the last radio the service broadcasts ERROR and stops itself, while the index stays
        // on the second radio.
        send("NEXT");
        assertEquals("ERROR", events().get(events().size() - 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(radioB, PlaybackManager.getInstance().getCurrentRadio());
        // The stopped service still gets the next command through the same controller, and
        // PREVIOUS plays the first radio again.
        send("PREVIOUS");
        await(() -> player.isReallyPlaying() && player.getDataSource().equals(DataSource.toDataSource(STUB + "/a.mp3")));
        // Before the first radio the same ERROR follows, and the first radio stays current.
        send("PREVIOUS");
        assertEquals("ERROR", events().get(events().size() - 1));
        assertEquals(radioA, PlaybackManager.getInstance().getCurrentRadio());
    }

    @Test
    public void stopReleasesThePlayerAndStopsTheService() throws Exception {
        play();
        send("STOP");
        assertEquals("STOP", events().get(events().size() - 1));
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // a stop while the link is still resolved starts no player after it
        PlaybackManager.getInstance().setRadios(Arrays.asList(new RadioModel("P", "", STUB + "/radio.pls")), 0);
        // A .pls link has to be downloaded before it resolves, so this STOP arrives before any
        // player could be prepared for it.
        send("PLAY");
        send("STOP");
        // The wait lets the resolution finish and its posted work run. A player still in END shows
        // that no new player was left after the stop.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void sleepTimerCountsDownAndStops() throws Exception {
        // One minute, so the countdown starts from 60000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_minutes", 1).commit();
        play();
        // After one second of looper time, the last UPDATE_SLEEP_MODE value is 60000 - 1000 =
        // 59000 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(59000L, last("UPDATE_SLEEP_MODE").getLongExtra("value", -1));
        // At 60 s the countdown reaches 0, and the service broadcasts STOP and releases the
        // player.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(0L, last("UPDATE_SLEEP_MODE").getLongExtra("value", -1));
        assertEquals("STOP", events().get(events().size() - 1));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // With the setting at 0, UPDATE_SLEEP_MODE answers with 0 and broadcasts nothing after it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_minutes", 0).commit();
        send("UPDATE_SLEEP_MODE");
        assertEquals(0L, last("UPDATE_SLEEP_MODE").getLongExtra("value", -1));
        assertEquals("UPDATE_SLEEP_MODE", events().get(events().size() - 1));
    }

    @Test
    public void connectionLostKeepsTheNotificationAndToggleRestarts() throws Exception {
        play();
        // Kept because the next play builds a new player, and the field moves to that one.
        ShadowMediaPlayer lost = player;
        send("CONNECTION_LOST");
        assertEquals("CONNECTION_LOST", events().get(events().size() - 1));
        // A lost connection releases the player but keeps the foreground notification, now showing
        // the play icon.
        assertEquals(ShadowMediaPlayer.State.END, lost.getState());
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, image(notification(), R.id.btn_play));
        shadowOf(app).clearBroadcastIntents();
        // The broadcasts were cleared just before this, so the await below sees only the new PLAY.
        send("TOGGLE_PLAYBACK");
        await(() -> events().contains("PLAY"));
        // TOGGLE_PLAYBACK after a lost connection builds a new player instead of resuming the
        // released one.
        assertTrue(player != lost && player.isReallyPlaying());
    }

    @Test
    public void audioFocusLossPausesDuckQuietensAndGainResumesOnlyThatPause() throws Exception {
        play();
        // The listener that the service passed with its last audio-focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(app.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.1 and keeps playing, and the next gain restores
        // it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getLeftVolume(), 0.001);
        assertTrue(player.isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001);
        // A full loss pauses playback, and the next gain resumes it because that pause came from
        // the focus loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isReallyPlaying());
        assertEquals(1f, player.getLeftVolume(), 0.001);
        // the user's pause after the resume pauses, and gaining the focus again keeps it
        send("TOGGLE_PLAYBACK");
        assertFalse(player.isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void notificationButtonsReachTheServiceAndItsTapOpensTheScreenOfTheMode() throws Exception {
        play();
        View view = notification();
        // The click fires the button's pending intent; idling delivers it before the started
        // service is read.
        view.findViewById(R.id.btn_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".action.ACTION_STOP", started.getAction());
        assertEquals(YPYStreamService.class.getName(), started.getComponent().getClassName());
        assertEquals(R.drawable.ic_skip_next_white_36dp, image(view, R.id.btn_next));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // In multi-radio mode, tapping the notification opens XMultiRadioMainActivity.
        assertEquals(XMultiRadioMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Locale locale = Locale.getDefault();
        // Under a right-to-left locale such as Arabic, the next button shows the previous icon.
        // The default locale is restored in finally so later tests are not affected.
        Locale.setDefault(new Locale("ar"));
        try {
            send("TOGGLE_PLAYBACK");
            assertEquals(R.drawable.ic_skip_previous_white_36dp, image(notification(), R.id.btn_next));
        } finally {
            Locale.setDefault(locale);
        }

        // In single-radio mode the notification has no next button, and tapping it opens
        // XSingleRadioMainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("single_radio_mode", true).commit();
        send("TOGGLE_PLAYBACK");
        assertNull(notification().findViewById(R.id.btn_next));
        notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(XSingleRadioMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playerErrorStopsAndCompletionKeepsTheNotification() throws Exception {
        play();
        // Completion broadcasts COMPLETE but keeps the foreground notification, so TOGGLE_PLAYBACK
        // can play again.
        player.invokeCompletionListener();
        assertEquals("COMPLETE", events().get(events().size() - 1));
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
        send("TOGGLE_PLAYBACK");
        await(() -> player.isReallyPlaying());
        // A player error, unlike completion, broadcasts ERROR and stops the service.
        player.invokeErrorListener(1, 0);
        assertEquals("ERROR", events().get(events().size() - 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void titlesOfTheStreamSetTheSongAndTheNotification() throws Exception {
        RadioModel radio = streamFromStub();
        // The stub's stream title splits into song and artist at its " - ", as AudioPlayer parses
        // it.
        await(() -> "Hey".equals(radio.getSong()));
        assertEquals("Julio Iglesias", radio.getArtist());
        assertTrue(events().contains("UPDATE_INFO"));
        assertEquals("Julio Iglesias - Hey", text(notification(), R.id.tv_info));
    }

    @Test
    public void coverArtOfTheTitleIsBroadcast() throws Exception {
        streamFromStub();
        await(() -> last("UPDATE_COVER_ART") != null);
        // The artwork link that the stub's search returns for the title is broadcast unchanged.
        assertEquals("https://covers.example/julio-iglesias/hey/100x100bb.jpg", last("UPDATE_COVER_ART").getStringExtra("value"));
    }

    @Test
    public void songDataOfTheTitleComesFromTheSongsApiForItsRadio() throws Exception {
        RadioModel radio = streamFromStub(radioB);
        // Waits until the title is known and the song data for it is being fetched.
        await(() -> "Hey".equals(radio.getSong()) && radio.isLoadingSongData());
        // the next radio is chosen while the answer is on its way
        send("NEXT");
        // The answer is stored on the radio that asked for it, not on the new current radio, which
        // keeps null likes and lyrics.
        await(() -> !radio.isLoadingSongData());
        assertNull(radioB.getLikes());
        assertNull(radioB.getLyrics());
        assertEquals(Integer.valueOf(120), radio.getLikes());
        assertEquals(Integer.valueOf(4), radio.getDislikes());
        assertTrue(radio.getLyrics().startsWith("Hey, I know"));
        assertEquals("https://www.youtube.com/watch?v=hey", radio.getYoutube());
        assertEquals("https://www.cifraclub.com.br/julio-iglesias/hey/", radio.getCifra());
    }

    @Test
    public void unknownSongHasNoDataAndAnEmptyTitleResetsTheInfo() throws Exception {
        RadioModel radio = streamFromStub();
        // A title without a separator becomes the song with a null artist, and the songs API gives
        // it no data.
        await(() -> "Station jingle".equals(radio.getSong()) && !radio.isLoadingSongData());
        assertNull(radio.getArtist());
        assertNull(radio.getLikes());
        assertNull(radio.getLyrics());
        // A later empty title broadcasts RESET_INFO and clears the song, so the info line falls
        // back to the tags.
        await(() -> events().contains("RESET_INFO"));
        assertNull(radio.getSong());
        assertEquals("Ballads", text(notification(), R.id.tv_info));
    }

    RadioModel streamFromStub(RadioModel... next) throws InterruptedException {
        // The .pls link makes the service resolve the stub's playlist to its stream, which carries
        // the ICY titles these tests read.
        RadioModel radio = new RadioModel("Stub radio", "Ballads", STUB + "/radio.pls");
        List<RadioModel> radios = new ArrayList<>(Arrays.asList(radio));
        // Any extra radios go after the stub radio, so NEXT has a radio to move to.
        radios.addAll(Arrays.asList(next));
        PlaybackManager.getInstance().setRadios(radios, 0);
        play();
        return radio;
    }
}
