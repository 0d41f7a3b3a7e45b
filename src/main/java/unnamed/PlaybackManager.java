/*
 * A process-wide singleton that holds the radio list with the current index, the current
 * AudioPlayer, the last song info and a loading flag. Every public method is synchronized on the
 * instance, so index moves and reads stay consistent across threads. The list is stored by
 * reference as given.
 */
package unnamed;

import com.net.timaia.model.RadioModel;

import java.util.List;

/**
 * Holds the list of radios, the current one, and the state of its playback for the screens.
 */
public class PlaybackManager {

    private static final PlaybackManager INSTANCE = new PlaybackManager();

    private List<RadioModel> radios;
    private int index;
    private AudioPlayer player;
    private AudioPlayer.SongInfo songInfo;
    private boolean loading;

    public static PlaybackManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setRadios(List<RadioModel> radios, int index) {
        this.radios = radios;
        this.index = index;
    }

    public synchronized RadioModel getCurrentRadio() {
        // Null when no list is set or the index is out of range, for example index 0 of an empty
        // list.
        return radios == null || index < 0 || index >= radios.size() ? null : radios.get(index);
    }

    public synchronized RadioModel nextRadio() {
        // With two radios at index 1, this asks for index 2, which is out of range, so it returns
        // null and the second radio stays current.
        return moveTo(index + 1);
    }

    public synchronized RadioModel previousRadio() {
        return moveTo(index - 1);
    }

    //the index stays when there is no radio at the new one
    private RadioModel moveTo(int newIndex) {
        if (radios == null || newIndex < 0 || newIndex >= radios.size())
            return null;
        index = newIndex;
        return radios.get(index);
    }

    public synchronized void setPlayer(AudioPlayer player) {
        this.player = player;
    }

    public synchronized void onPlayerReleased() {
        player = null;
    }

    public synchronized boolean isPlaying() {
        // False when there is no player, which is the case after onPlayerReleased or
        // onServiceStopped.
        return player != null && player.isPlaying();
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized void setSongInfo(AudioPlayer.SongInfo songInfo) {
        this.songInfo = songInfo;
    }

    public synchronized void onServiceStopped() {
        player = null;
        songInfo = null;
        loading = false;
    }
}
