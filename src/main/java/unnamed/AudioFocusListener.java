package unnamed;

/**
 * Told by AudioFocusHelper of the changes in the audio focus.
 */
public interface AudioFocusListener {

    void onAudioFocusLost();

    void onAudioFocusGained();

    /**
     * True when the loss allows playing on at a lower volume, false for a short loss that does
     * not.
     */
    void onAudioDuckChanged(boolean duck);
}
