/*
 * Plays one radio stream at a time from a started Android service that stays in the foreground.
 * Intent actions in onStartCommand, AudioPlayer callbacks and audio-focus callbacks drive it, and
 * all of them share the integer playerState along with isPreparing and wasPaused. Starting a
 * stream runs startPlayback, then prepareStream resolves the link off the main thread, then
 * playUrl and createPlayer build the player, and onPrepared finally calls resumePlayer. After each
 * state change the notification is rebuilt and a broadcast carrying KEY_ACTION, and sometimes a
 * value, reports the change. stopPlayback is the common exit: it releases the player, leaves the
 * foreground, stops the service and broadcasts either an error or a stop.
 */
package com.net.timaia.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.net.timaia.XMultiRadioMainActivity;
import com.net.timaia.XSingleRadioMainActivity;
import com.net.timaia.model.RadioModel;

import java.util.Locale;
import java.util.Map;

import net.julioiglesias.R;

import unnamed.AppExecutors;
import unnamed.AppPreferences;
import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.AudioPlayer;
import unnamed.CoverArtFetcher;
import unnamed.HttpClient;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.PlaybackManager;
import unnamed.SdkUtils;
import unnamed.SleepTimerSettings;
import unnamed.UrlEncoder;

/**
 * Create the playback of a new Radio URI
 */
@SuppressWarnings("deprecation")
public class YPYStreamService extends Service implements AudioFocusListener {

    /**
     * Set in onCreate and used only to register the notification channel on Oreo and later.
     */
    private NotificationManager notificationManager;
    /**
     * Null between releasePlayer and createPlayer. A new instance is built for every stream
     * instead of reusing the old one.
     */
    private AudioPlayer player;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Becomes FOCUSED only when requestFocus returns true. onAudioFocusLost and onAudioDuckChanged
     * move it back to one of the unfocused values.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    /**
     * Set to true when a toggle arrives while playing (state 2), so onAudioFocusGained does not
     * undo a pause the user asked for. Skips, restarts and stops clear it.
     */
    private boolean wasPaused;//used to store if the player is paused o resumed
    /**
     * Filled from PlaybackManager by playOrSkip, skipToNext and skipToPrevious. A null value
     * always ends in an error stop.
     */
    private RadioModel radioModel;

    /**
     * Remaining sleep time in milliseconds, reduced by 1000 on each tick.
     */
    private int sleepTimerMillis;

    /**
     * Keeps startPlayback from starting a second preparation while a link is resolving. It is
     * cleared when the main thread hands the URL over, and also by stopPlayback and
     * finishPlayback, which makes the pending task skip playUrl.
     */
    private boolean isPreparing;

    // 1 preparing, 2 playing, 3 paused, 4 stopped, 5 error, 6 completed, 7 connection lost
    private int playerState = 4;

    /**
     * resumePlayer maps each value to an action: NO_FOCUS_NO_DUCK pauses, NO_FOCUS_CAN_DUCK plays
     * at volume 0.1, and FOCUSED plays at 1.0.
     */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }

    // Our handler object
    private Handler handler = new Handler();


    //ACTIONS (REQUESTS) HANDLES------------------------------------------------------------------

    //Resume or pause the RadioPlayer
    private void togglePlayback() {
        // Paused (3) or stopped (4) goes to playOrSkip(false). Every other state, preparing
        // included, goes to pausePlayback, which only acts when the state is 2.
        try {
            if (playerState == 3 || playerState == 4) {
                playOrSkip(false);
            } else {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Pause the player when it is playing
    private void pausePlayback() {
        // With no radio or no player there is nothing to pause, so this is treated as an error and
        // the service stops.
        if (radioModel == null || player == null) {
            playerState = 5;
            stopPlayback();
            return;
        }
        try {
            // Only a playing stream is paused. In any other state the call does nothing.
            if (playerState == 2) {
                playerState = 3;
                player.pause();
                updateNotification();
                sendAction(".action.ACTION_PAUSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If pausing throws, the service moves on to the next radio instead of stopping.
            skipToNext();
        }
    }

    //Play the new playback about to be started
    private void playOrSkip(boolean force) {
        // The radio is read again on every call, so a selection changed elsewhere is picked up.
        radioModel = PlaybackManager.getInstance().getCurrentRadio();
        if (radioModel == null) {
            playerState = 5;
            stopPlayback();
            return;
        }
        // Stopped, playing or forced leads to a full new preparation. Paused resumes the existing
        // player without preparing it again. States 1, 5, 6 and 7 do nothing unless forced.
        if (playerState == 4 || playerState == 2 || force) {
            startPlayback();
            // Broadcast each time a fresh preparation begins, including a restart of the same
            // radio.
            sendAction(".action.ACTION_NEXT");
        } else if (playerState == 3) {
            // Focus is requested before resuming so that resumePlayer picks a volume instead of
            // pausing again.
            playerState = 2;
            updateAudioFocus();
            resumePlayer();
            updateNotification();
        }
    }


    //Release the player and stop the service
    private void releaseAndStop() {
        // Clearing every handler callback also cancels pending sleep-timer ticks, so the countdown
        // cannot fire after the service stops.
        handler.removeCallbacksAndMessages(null);
        // Passing true resets playerState to 4.
        releasePlayer(true);
        try {
            stopForeground(true);
            stopSelf();
            PlaybackManager.getInstance().onServiceStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //Release the RadioPlayer
    private void releasePlayer(boolean nullResetPlayer) {
        // With nullResetPlayer false, as finishPlayback passes it, the state stays 6 or 7.
        // onStartCommand then treats the next toggle as a restart.
        try {
            if (player != null) {
                player.release();
                PlaybackManager.getInstance().onPlayerReleased();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nullResetPlayer)
            playerState = 4;

    }


    //Sending the events to the bound player
    private void sendAction(String action) {
        // -1 is the marker for "no value", so a real value of -1 is never sent as an extra.
        sendActionWithValue(action, -1);
    }

    private void sendActionWithValue(String action, long value) {
        try {
            // The broadcast action is the package name plus a fixed suffix. The action argument
            // goes into KEY_ACTION unchanged, as a bare suffix.
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            if (value != -1)
                intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendActionWithValue, the value extra is always added, even when it is null or empty.
     */
    private void sendActionWithText(String action, String value) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Handles new playbacks received from the request
    @SuppressWarnings("all")
    private void playUrl(String uriString) {
        // prepareStream has already released the previous player. The null check skips prepare
        // when building a new player failed.
        createPlayer();
        try {
            if (player != null) {
                // The state stays 1 (preparing) until onPrepared sets 2 or onError sets 5.
                playerState = 1;
                player.prepare(uriString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            playerState = 5;
            stopPlayback();
        }
    }


    //Create the operating system notification, binding event requests for each action
    @SuppressWarnings("all")
    private void updateNotification() {
        // Builds the whole notification again on every call and posts it with startForeground
        // under id 1000, which also keeps the service in the foreground. Any exception is
        // swallowed, so the shown notification may stay stale.
        try {
            PendingIntent pi = null;
            boolean singleRadioMode = AppPreferences.getInstance(getApplicationContext()).isSingleRadioMode();

            String packageName = getPackageName();
            // Single-radio mode decides three things: which activity the tap opens, which layout
            // is used, and whether the next button is bound.
            if (singleRadioMode) {
                Intent mainIntent = new Intent(getApplicationContext(), XSingleRadioMainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1000,
                // so the tap target follows the current mode.
                pi = PendingIntent.getActivity(getApplicationContext(), 1000, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent mainIntent = new Intent(getApplicationContext(), XMultiRadioMainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pi = PendingIntent.getActivity(getApplicationContext(), 1000, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            //Notification Channel
            String noticeChannel = getPackageName() + ".N2";
            CharSequence nameChannel = getPackageName() + "XRadioChannel";
            // Channels are required from Oreo on before posting to them, and creating one again
            // with the same id is allowed. IMPORTANCE_LOW posts without sound.
            if (SdkUtils.isOreoOrLater()) {
                try {
                    final int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel(noticeChannel, nameChannel, importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            NotificationCompat.Builder builderCompat =
                    new NotificationCompat.Builder(this, noticeChannel);
            builderCompat
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_notification_24dp)
                    .setColor(getResources().getColor(R.color.color_noti_background))
                    .setShowWhen(false);

            //SET its actions------------------------------------------------------------------
            PendingIntent nextIntent;
            // The three broadcast PendingIntents share request code 100 but have different
            // actions, so the system keeps them apart.
            Intent nextIntentAll = new Intent(this, YPYIntentReceiver.class);
            nextIntentAll.setAction(packageName + ".action.ACTION_NEXT");
            nextIntent = PendingIntent.getBroadcast(this, 100, nextIntentAll, 0);
            /**
             * BUTTONS EVENTS
             * */
            //Stop Event
            PendingIntent stopIntent;
            Intent stopIntentAll = new Intent(this, YPYIntentReceiver.class);
            stopIntentAll.setAction(packageName + ".action.ACTION_STOP");
            stopIntent = PendingIntent.getBroadcast(this, 100, stopIntentAll, 0);
            //Resume event
            PendingIntent pauseIntent;
            Intent pauseIntentAll = new Intent(this, YPYIntentReceiver.class);
            pauseIntentAll.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            pauseIntent = PendingIntent.getBroadcast(this, 100, pauseIntentAll, 0);

            //Bind the RemoteViews------------------------------------------------------------------------
            int notificationLayout;
            if (singleRadioMode) {
                notificationLayout = R.layout.item_single_notification_music;
            } else {
                notificationLayout = R.layout.item_multi_notification_music;
            }

            RemoteViews contentView = new RemoteViews(getPackageName(), notificationLayout);
            contentView.setOnClickPendingIntent(R.id.btn_stop, stopIntent);

            // Only multi-radio mode has a working next button.
            if (!singleRadioMode) {
                contentView.setOnClickPendingIntent(R.id.btn_next, nextIntent);
            }
            contentView.setOnClickPendingIntent(R.id.btn_play, pauseIntent);

            //Setting the texts and visibility
            contentView.setTextViewText(R.id.tv_radio_name, radioModel != null ? radioModel.getName() : getString(R.string.app_name));
            // In right-to-left locales the next button shows the skip-previous icon to match the
            // reading direction. It still sends ACTION_NEXT.
            if (!singleRadioMode) {
                if (isRightToLeft())
                    contentView.setImageViewResource(R.id.btn_next, R.drawable.ic_skip_previous_white_36dp);
            }
            // The radio's tags are the default text. A known song title switches it to the
            // metadata, and an empty result or a missing radio shows the "unknown" string. For
            // example, tags "jazz" with no song shows "jazz".
            String descriptionRadio = radioModel != null ? radioModel.getTags() : getString(R.string.title_unknown);
            if (radioModel != null && !TextUtils.isEmpty(radioModel.getSong()))
                descriptionRadio = radioModel.getMetaData();
            contentView.setTextViewText(R.id.tv_info, TextUtils.isEmpty(descriptionRadio) ? getString(R.string.title_unknown) : descriptionRadio);

            // The play or pause icon follows PlaybackManager.isPlaying, not playerState.
            if (PlaybackManager.getInstance().isPlaying()) {//Playing
                contentView.setImageViewResource(R.id.btn_play, R.drawable.ic_pause_white_36dp);
            } else {//Paused
                contentView.setImageViewResource(R.id.btn_play, R.drawable.ic_play_arrow_white_36dp);
            }
            builderCompat.setCustomContentView(contentView);
            builderCompat.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            Notification notification = builderCompat.build();
            // contentIntent is set on the built Notification itself. FLAG_NO_CLEAR keeps the
            // notification from being removed by clear-all.
            notification.contentIntent = pi;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1000, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Runnable for the selected Sleep Timer
    private void scheduleSleepTick() {
        // Each call posts a single delayed runnable, which subtracts 1000 before broadcasting. For
        // 120000 ms the first tick sends 119000 and the 120th sends 0 and stops playback, and
        // stopping clears the handler.
        try {
            if (sleepTimerMillis > 0) {
                handler.postDelayed(() -> {
                    sendActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", (sleepTimerMillis -= 1000));
                    if (sleepTimerMillis <= 0) {
                        stopPlayback();
                    } else {
                        scheduleSleepTick();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The lookup runs only when the device is online and the title or artist is non-empty. The URL
     * is stored on songInfo, or an empty string if none is found, but the raw result is what gets
     * broadcast.
     */
    private void fetchCoverArt(String title, String artist, AudioPlayer.SongInfo songInfo) {
        //fetch the covers only when the network is available
        if (NetworkUtils.isOnline(this) && songInfo != null) {
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist)) {
                AppExecutors.getInstance().networkIO().execute(() -> {
                    String imageUrl = CoverArtFetcher.getImageUrl(title, artist, AppPreferences.getInstance(getApplicationContext()).getCoverArtSource());
                    Log.e("DCM", "=====>startGetImageOfSong=" + imageUrl);
                    songInfo.imageUrl = TextUtils.isEmpty(imageUrl) ? "" : imageUrl;
                    sendActionWithText(".action.ACTION_UPDATE_COVER_ART", imageUrl);
                });
            }
        }
    }


    /**
     * Focus is requested first. While isPreparing is set, repeated calls do nothing. isPreparing
     * is set before the radio null check, and stopPlayback clears it on that path.
     */
    private synchronized void startPlayback() {

        updateAudioFocus();
        if (!isPreparing) {
            playerState = 4;
            isPreparing = true;
            if (radioModel == null) {
                playerState = 5;
                stopPlayback();
                return;
            }
            if (player != null) {
                releasePlayer(true);
            }
            prepareStream();
        }
    }


    /**
     * Clearing the handler cancels a timer already running before a new one starts. For example,
     * 15 minutes becomes 15 × 60 × 1000 = 900000 ms. Zero or less broadcasts 0 instead.
     */
    private void restartSleepTimer() {
        try {
            int delaySleepMinutes = SleepTimerSettings.getSleepMinutes(this);
            handler.removeCallbacksAndMessages(null);
            if (delaySleepMinutes > 0) {
                sleepTimerMillis = delaySleepMinutes * 60 * 1000;
                scheduleSleepTick();
            } else {
                sendActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronized with startPlayback, so the field checks and the release happen as one step.
     */
    private synchronized void prepareStream() {

        if (radioModel != null) {

            releasePlayer(true);

            // The loading broadcast and the notification go out before the link resolves, so the
            // service is in the foreground while it loads.
            sendAction(".action.ACTION_LOADING");
            updateNotification();

            PlaybackManager.getInstance().setLoading(true);

            // Resolve the link on the network executor, then return to the main thread to create
            // the player and hand it the URL. isPreparing stays set until that has happened, and a
            // stop in the meantime clears it, so no player is started for a stopped service.
            AppExecutors.getInstance().networkIO().execute(() -> {
                // get the actual uri from the provided one
                String uriStream = radioModel.getLinkRadio(this);
                Log.e("DCM", "========>uriStream=" + uriStream);
                // isPreparing is cleared whether or not playUrl ran, so a later startPlayback can
                // prepare again.
                AppExecutors.getInstance().mainThread().execute(() -> {
                    // Play url
                    if (isPreparing)
                        playUrl(uriStream);
                    isPreparing = false;
                });
            });
        }
    }


    /**
     * Asks for focus only when not already focused. If the request is refused, the value stays
     * unfocused and resumePlayer may pause.
     */
    private void updateAudioFocus() {
        try {
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED &&
                    audioFocusHelper != null && audioFocusHelper.requestFocus()) {
                audioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only on an existing player in state 2 or 3.
     */
    private void resumePlayer() {
        try {
            if (player == null || (playerState != 2 && playerState != 3))
                return;
            // With no focus and no ducking, a playing stream is paused through togglePlayback,
            // which moves state 2 to 3.
            if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                // Without audio focus and without ducking, the playback is paused
                if (player.isPlaying())
                    togglePlayback();
                return;
            } else if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                player.setVolume(0.1f); // we'll be relatively quiet
            } else {
                player.setVolume(1.0f); // we can be loud
            }
            // start/restart playback if necessary
            if (!player.isPlaying()) player.start();
            // Also broadcast when the player was already playing and only its volume changed, as
            // after a duck change.
            sendAction(".action.ACTION_PLAY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The listener reads and writes the service fields directly. The new player is registered with
     * PlaybackManager.
     */
    private void createPlayer() {
        try {
            player = new AudioPlayer(this);
            // Listens to player's callbacks
            player.setOnPlayerListener(new AudioPlayer.PlayerListener() {

                //Error playing a content. Stop the playback
                @Override
                public void onError() {
                    // The loading indicator is cleared before the error stop, so the UI does not
                    // stay in loading.
                    try {
                        PlaybackManager.getInstance().setLoading(false);
                        sendAction(".action.ACTION_DIMINISH_LOADING");
                        playerState = 5;
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                //Metadata received
                @Override
                public void onMetadata(AudioPlayer.SongInfo metaData) {
                    // Passed on even when null, so PlaybackManager's song info is cleared as well.
                    PlaybackManager.getInstance().setSongInfo(metaData);
                    if (metaData != null) {
                        String title = metaData.title;
                        String artist = metaData.artist;
                        // The previous song's votes, lyrics and links are cleared, and the loading
                        // flag is set until fetchSongInfo finishes.
                        if (radioModel != null) {
                            radioModel.setSong(title);
                            radioModel.setArtist(artist);
                            radioModel.setLyrics(null);
                            radioModel.setLikes(null);
                            radioModel.setDislikes(null);
                            radioModel.setVoted(false);
                            radioModel.setYoutube(null);
                            radioModel.setCifra(null);
                            radioModel.setLoadingSongData(true);
                        }


                        // First update, showing the new title and artist before the extra song
                        // data arrives.
                        sendAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();

                        //fetch the covers
                        fetchCoverArt(title, artist, metaData);

                        //load the json with the information
                        fetchSongInfo();
                    } else {
                        // Missing metadata clears the song fields and broadcasts a reset instead
                        // of an update.
                        if (radioModel != null) {
                            radioModel.setSong(null);
                            radioModel.setArtist(null);
                            radioModel.setLyrics(null);
                            radioModel.setLikes(null);
                            radioModel.setDislikes(null);
                            radioModel.setVoted(false);
                            radioModel.setYoutube(null);
                            radioModel.setCifra(null);
                            radioModel.setLoadingSongData(true);
                        }
                        updateNotification();
                        sendAction(".action.ACTION_RESET_INFO");
                    }
                }


                //Content prepared to start playing
                @Override
                public void onPrepared() {
                    // The state becomes 2 before resumePlayer runs, because resumePlayer returns
                    // early unless the state is 2 or 3.
                    sendAction(".action.ACTION_DIMINISH_LOADING");
                    playerState = 2;
                    PlaybackManager.getInstance().setLoading(false);
                    resumePlayer();
                    updateNotification();
                }


                //Playback completed. Release the RadioPlayer
                @Override
                public void onComplete() {
                    // State 6 survives because finishPlayback releases with false.
                    playerState = 6;
                    finishPlayback();
                    sendAction(".action.ACTION_COMPLETE");
                }
            });
            PlaybackManager.getInstance().setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
            playerState = 5;
            stopPlayback();
        }
    }


    /**
     * Title and artist come from the current radioModel. The result is written to the captured
     * model, not to whatever is current later.
     */
    private void fetchSongInfo() {
        final String title = radioModel.getSong();
        final String artist = radioModel.getArtist();
        // The answer belongs to this radio, even when another one is selected before it arrives.
        final RadioModel model = radioModel;
        // The request is sent only when online and at least one of title or artist is non-empty.
        if (NetworkUtils.isOnline(this) && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist))) {
            radioModel.setLoadingSongData(true);
            sendAction(".action.ACTION_UPDATE_INFO");
            AppExecutors.getInstance().networkIO().execute(() -> {
                // Artist and title are URL-encoded. The package name goes in as the app id.
                String stringUrl = String.format("https://songs-api.example/v1/songs?artist=%1$s&title=%2$s&appid=%3$s",
                        UrlEncoder.encode(artist),
                        UrlEncoder.encode(title),
                        getApplication().getPackageName()
                );
                // The download and parse run on the network executor. Only keys present in the map
                // overwrite fields.
                String response = HttpClient.downloadString(stringUrl);
                Map<String, String> maps = JsonParser.parseToMap(response);
                if (maps.containsKey("likes")) {
                    // The "0" prefix lets an empty value parse as 0: "" becomes "0", which is 0,
                    // and "12" becomes "012", which is 12.
                    model.setLikes(Integer.parseInt("0" + maps.get("likes")));
                }
                if (maps.containsKey("dislikes")) {
                    model.setDislikes(Integer.parseInt("0" + maps.get("dislikes")));
                }
                if (maps.containsKey("lyrics")) {
                    model.setLyrics(maps.get("lyrics"));
                }
                if (maps.containsKey("youtube")) {
                    model.setYoutube(maps.get("youtube"));
                }
                if (maps.containsKey("cifra")) {
                    model.setCifra(maps.get("cifra"));
                }
                // The flag is cleared and a second update is broadcast so the results are shown.
                model.setLoadingSongData(false);
                //post the update to ui
                sendAction(".action.ACTION_UPDATE_INFO");
            });
        }
    }


    /**
     * Reads the direction from the default locale and returns false on any exception.
     */
    private boolean isRightToLeft() {
        try {
            //check if this is a RightToLeft layout
            int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
            return direction == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    //Catch the playback complete event
    private void finishPlayback() {
        // Clearing isPreparing makes a pending main-thread task skip playUrl. The service stays in
        // the foreground, and the notification now shows the play icon.
        isPreparing = false;
        try {
            if (player != null)
                releasePlayer(false);
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * No next radio leads to an error stop. Clearing wasPaused lets a later focus gain resume the
     * new stream.
     */
    private void skipToNext() {
        try {
            wasPaused = false;
            radioModel = PlaybackManager.getInstance().nextRadio();
            if (radioModel == null) {
                playerState = 5;
                stopPlayback();
                return;
            }
            startPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * force makes playOrSkip prepare again in any state.
     */
    private void restartPlayback() {
        wasPaused = false;
        playOrSkip(true);
    }


    /**
     * Same flow as skipToNext, using the previous radio.
     */
    private void skipToPrevious() {
        try {
            wasPaused = false;
            radioModel = PlaybackManager.getInstance().previousRadio();
            if (radioModel == null) {
                playerState = 5;
                stopPlayback();
                return;
            }
            startPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Notify the player and update the remote notification
    private void stopPlayback() {
        // The error flag is read before releaseAndStop, because releasePlayer(true) resets the
        // state to 4 and would hide the error.
        isPreparing = false;
        wasPaused = false;
        boolean hasErrorAction = playerState == 5;

        try {
            releaseAndStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasErrorAction)
            sendAction(".action.ACTION_ERROR");
        else
            sendAction(".action.ACTION_STOP");
    }

    //AUDIO FOCUS ------------------------------------------------------------------------------
    @Override
    public void onAudioFocusLost() {
        // A playing stream is paused through togglePlayback. wasPaused is left alone, so a later
        // focus gain resumes it.
        try {
            if (audioFocusHelper != null)
                audioFocusHelper.abandonFocus();
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null) {
                if (player.isPlaying())
                    togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusGained() {
        try {
            // In the following condition && binds tighter than ||, so it reads as state 2 or
            // (state 3 and not wasPaused). For example, state 3 with wasPaused true stays paused.
            updateAudioFocus();
            // Resume only a pause caused by focus loss, not one the user asked for, and bring a
            // ducked stream back to full volume.
            if (playerState == 2 || playerState == 3 && !wasPaused) {
                playerState = 2;
                resumePlayer();
                updateNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioDuckChanged(boolean duck) {
        try {
            // While playing, true plays at volume 0.1 and false pauses, both through resumePlayer.
            audioFocus = duck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null) {
                if (player.isPlaying())
                    resumePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //SERVICE COMPONENTS and SERVICE RELATED CODE -----------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The helper reports focus changes back to this service.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), YPYStreamService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseAndStop runs first, so onAudioFocusLost only gives up focus and finds no player
        // to pause.
        releaseAndStop();
        onAudioFocusLost();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                String packageName = getPackageName();
                if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    // Completed (6) and connection lost (7) have no player, so a toggle restarts
                    // with a fresh sleep timer instead of pausing. Otherwise a toggle while
                    // playing records a user pause.
                    if (playerState != 6 && playerState != 7) {
                        wasPaused = playerState == 2;
                        togglePlayback();
                    } else {
                        restartSleepTimer();
                        restartPlayback();
                    }
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PLAY")) {
                    // The notification is posted first, the sleep timer is reset, and then a
                    // forced restart runs.
                    updateNotification();
                    restartSleepTimer();
                    restartPlayback();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_NEXT")) {
                    updateNotification();
                    skipToNext();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PREVIOUS")) {
                    updateNotification();
                    skipToPrevious();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_STOP")) {
                    // The notification is posted before stopping, which then removes it with the
                    // foreground.
                    updateNotification();
                    stopPlayback();
                } else if (action.equals(packageName + ".action.ACTION_UPDATE_SLEEP_MODE")) {
                    restartSleepTimer();
                } else if (action.equals(packageName + ".action.ACTION_CONNECTION_LOST")) {
                    // State 7 survives because finishPlayback releases with false.
                    playerState = 7;
                    finishPlayback();
                    sendAction(".action.ACTION_CONNECTION_LOST");
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    //SERVICE COMPONENTS AND SERVICE RELATED CODE ENDS ------------------------------------------------------------------


}
