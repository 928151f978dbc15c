/*
 * Reads the stored music and sound effect volumes from GCState when constructed and writes them
 * back on every set, then scales them by three on/off flags in the two getters. Every change to a
 * volume or a flag calls the registered callback, and the caller then reads the getters again. An
 * instance starts deactivated, so both getters return zero until reactivateAudio runs. Audio focus
 * is requested only while music volume is positive and released in deactivateAudio. The focus
 * listener flips the other-audio flag, which mutes music only.
 */
package dranozo.sdk;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import dranozo.sdk.utilities.Log;

/**
 * Turns the game's stored music and sound effect volumes into effective volumes, muting them while
 * DranoZo UI is shown, while audio is deactivated, and, for music only, while other audio holds
 * focus.
 */
public class GCAudioLogic {

    /**
     * Each constructor reads this once as its starting isOtherAudioPlaying, so setting it later
     * does not reach instances that already exist.
     */
    public static boolean otherAudioPlayingAtLaunch;

    private Log log = new Log(GCAudioLogic.class.getSimpleName(), false, true, true);

    /**
     * Volumes as the user set them, before muting; the getters multiply these by 0 or 1 for each
     * flag.
     */
    private float gameMusicVolume = 1f, gameSoundFxVolume = 1f;
    private AudioManager audioManager;
    private DranoZo.VolumeCallback volumeCallback = null;

    private AudioFocusRequest audioFocusRequest;

    private boolean isDranoZoUIVisible = false;
    /**
     * Starts true, so getMusicVolume and getSoundFxVolume return 0 until reactivateAudio is
     * called.
     */
    private boolean isDeactivated = true;
    private boolean isOtherAudioPlaying = false;

    public GCAudioLogic (AudioManager audioManager) {
        this.isOtherAudioPlaying = otherAudioPlayingAtLaunch;
        this.gameMusicVolume = GCState.getGameMusicVolume();
        this.gameSoundFxVolume = GCState.getGameSoundFxVolume();
        this.audioManager = audioManager;

        // Focus is requested at construction only when the stored music volume is positive and no
        // other audio was playing at launch; the grant result is ignored here.
        if (this.gameMusicVolume > 0)
            if (!this.isOtherAudioPlaying)
                this.requestAudioFocus();
    }

    /**
     * Every gain code, and any code not listed, clears isOtherAudioPlaying; every loss code,
     * including transient and can-duck losses, sets it. Either way the callback fires so the
     * caller picks up the new music volume.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to " + focusChange);
                isOtherAudioPlaying = false;
                refreshVolume();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> true due to " + focusChange);
                isOtherAudioPlaying = true;
                refreshVolume();
                break;
        }
    };

    private void abandonAudioFocus() {
        // On API 26 and up, the stored request is released and cleared, so the next
        // requestAudioFocus builds a fresh one; older versions release by listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.audioFocusRequest != null) {
                this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
                this.audioFocusRequest = null;
            }
        } else {
            this.audioManager.abandonAudioFocus(this.audioFocusListener);
        }
    }

    private void refreshVolume() {
        if (this.volumeCallback != null)
            this.volumeCallback.onVolumeChanged();
    }

    /**
     * Returns true only on an immediate grant. Because delayed gain is accepted, a delayed result
     * returns false and the listener later receives AUDIOFOCUS_GAIN.
     */
    private boolean requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.audioFocusRequest == null) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this.audioFocusListener)
                        .build();
            }

            return (this.audioManager.requestAudioFocus(this.audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            return (this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    public void beginDranoZoUI() {
        this.isDranoZoUIVisible = true;
        this.refreshVolume();
    }

    public void deactivateAudio() {
        // Guarded so a repeated call neither abandons focus again nor fires the callback.
        if (!this.isDeactivated) {
            this.isDeactivated = true;
            this.abandonAudioFocus();
            this.refreshVolume();
        }
    }

    public void endDranoZoUI() {
        this.isDranoZoUIVisible = false;
        this.refreshVolume();
    }

    public float getMusicVolume() {
        // Example: music 0.8 with the UI hidden, no other audio and audio active gives 0.8 × 1 × 1
        // × 1 = 0.8; any one flag set gives 0.
        float volume = this.gameMusicVolume
                * (this.isDranoZoUIVisible ? 0f : 1f)
                * (this.isOtherAudioPlaying ? 0f : 1f)
                * (this.isDeactivated ? 0f : 1f);

        if (volume == 0f) {
            log.info("gameMusicVolume is " + volume + ", music=" + gameMusicVolume + " isDranoZoUIVisible=" + isDranoZoUIVisible + " isOtherAudioPlaying:" + isOtherAudioPlaying + " decativated=" + isDeactivated);
        }

        return volume;
    }

    public float getSoundFxVolume() {
        // Unlike music, effects ignore other apps' audio and are muted only by the UI flag and
        // deactivation.
        return this.gameSoundFxVolume
                * (this.isDranoZoUIVisible ? 0f : 1f)
                * (this.isDeactivated ? 0f : 1f);
    }

    public void reactivateAudio() {
        log.debug("Reactivating audio (isDeactivated=" + isDeactivated + ", isOtherAudioPlaying=" + isOtherAudioPlaying + ", isMusicActive=" + audioManager.isMusicActive());

        if (this.isDeactivated) {
            this.isDeactivated = false;

            // Read after isDeactivated is cleared, so only the stored volume, the UI flag and
            // other audio decide whether focus is requested; with the UI showing, no request is
            // made.
            if (this.getMusicVolume() > 0) {
                log.debug("Requesting audio focus");
                this.requestAudioFocus();
            }
            else {
                log.debug("Volume is zero, Not requesting audio focus");
            }

            this.refreshVolume();
        }
    }

    public void setMusicVolume(float value) {
        this.gameMusicVolume = value;
        GCState.setGameMusicVolume(value);

        // If we are trying to turn our own audio on, use audio focus to ensure other audio won't play
        if (value > 0) {
            // A zero value requests nothing and does not abandon focus. isOtherAudioPlaying is
            // cleared only on an immediate grant.
            if (this.requestAudioFocus()) {
                // Assume now we don't have other sounds playing
                log.debug("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to user input (" + value + ")");
                this.isOtherAudioPlaying = false;
            }
        }

        this.refreshVolume();
    }

    public void setSoundFxVolume(float value) {
        this.gameSoundFxVolume = value;
        GCState.setGameSoundFxVolume(value);
        this.refreshVolume();
    }

    /**
     * A single slot: a new callback replaces the old one, and null is allowed because
     * refreshVolume checks for it.
     */
    public void setVolumeCallback(DranoZo.VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }
}
