/*
 * Wraps one MediaPlayer that plays a stream link. Each prepare also opens a second HTTP connection
 * to the same link on a daemon thread, which reads the stream's ICY StreamTitle blocks.
 * MediaPlayer events and parsed titles all go to one PlayerListener, which must be set before
 * prepare because the callbacks call it without a null check. The metadataReader field is the
 * shared stop signal: a reader keeps reading and delivering only while the field still points to
 * its own thread, so release or a later prepare ends it.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MediaPlayer for music streams, with a reader of the stream's ICY metadata (its song titles).
 */
public class AudioPlayer {

    /**
     * Non-greedy and DOTALL: it takes the text up to the first "'; even across newlines.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    public interface PlayerListener {

        void onPrepared();

        void onError();

        void onComplete();

        void onMetadata(SongInfo metaData);
    }

    public static class SongInfo {
        public String title;
        public String artist;
        public String imageUrl;
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private PlayerListener listener;
    private volatile Thread metadataReader;

    public AudioPlayer(Context context) {
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError();
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> listener.onComplete());
    }

    public void setOnPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * If setDataSource throws on a bad link or a wrong player state, no reader thread is started.
     */
    public void prepare(String url) throws Exception {
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
        Thread reader = new Thread(() -> readMetadata(url), "icy-metadata");
        // Stored before start, so the new thread's loop check already finds itself current; any
        // earlier reader stops at its next check.
        metadataReader = reader;
        // Daemon, so a reader blocked in a read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        // Clearing the field stops the reader at its next loop check and makes its queued
        // main-thread posts drop their titles. A read that is already blocked ends only when the
        // stream ends or the 10 s read timeout passes.
        metadataReader = null;
        mediaPlayer.release();
    }

    //Reads the metadata block after each run of icy-metaint audio bytes, until release
    private void readMetadata(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Asking for this header connects and reads the headers. Without a positive
            // icy-metaint the stream carries no metadata, so the thread ends at once.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0)
                return;
            DataInputStream in = new DataInputStream(connection.getInputStream());
            String last = null;
            Thread self = Thread.currentThread();
            // Each pass skips metaInt audio bytes, then reads one length byte and that many
            // 16-byte units of text: a length byte of 2 gives 32 bytes, and 0 gives an empty block
            // with no title.
            while (metadataReader == self) {
                in.skipNBytes(metaInt);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                // Nothing is sent when no title is found, or when the trimmed title equals the
                // last one sent.
                if (!matcher.find() || matcher.group(1).trim().equals(last))
                    continue;
                last = matcher.group(1).trim();
                SongInfo info = null;
                // An empty title is sent as null. Otherwise "A - B" splits at the first " - " into
                // artist A and title B, and a title without the separator gets a null artist.
                if (!last.isEmpty()) {
                    info = new SongInfo();
                    int separator = last.indexOf(" - ");
                    info.title = separator < 0 ? last : last.substring(separator + 3).trim();
                    info.artist = separator < 0 ? null : last.substring(0, separator).trim();
                }
                final SongInfo songInfo = info;
                // The check is made again on the main thread, because release may have run while
                // the post was still queued.
                AppExecutors.getInstance().mainThread().execute(() -> {
                    if (metadataReader == self)
                        listener.onMetadata(songInfo);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
