/*
 * Requests the lasting music-stream audio focus with itself as the listener, and turns each focus
 * change that AudioManager reports into one of three AudioFocusListener calls. abandonFocus
 * releases the focus with this same instance, which is the one the request registered.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for the music focus and hands its changes to an AudioFocusListener.
 */
@SuppressWarnings("deprecation")
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestFocus() {
        // Only an immediate grant gives true; any other result gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss is reported as duck false and a duckable one as duck true. Any other
        // value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onAudioFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onAudioDuckChanged(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onAudioDuckChanged(true);
                break;
        }
    }
}
