/*
 * Checks, against Robolectric's shadow AudioManager, how GCAudioLogic derives the effective music
 * and sound-effect volumes. It combines the stored game volumes, activation, the SDK UI and audio
 * focus, and the tests also cover when it requests or abandons focus. Each test builds its logic
 * through newAudioLogic, whose callback counts notifications in volumeChanges. Stored volumes
 * written through GCState or the setters carry over to a logic built later in the same test.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class GCAudioLogicTest {
    private AudioManager audioManager;
    private ShadowAudioManager shadowAudioManager;
    /**
     * Starts at zero for every test, since JUnit makes a new instance per test method.
     */
    private int volumeChanges;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // GCState must be initialised before newAudioLogic builds any logic.
        GCState.init(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The shadow exposes the last focus request and abandon, and lets a test script the
        // response to the next request.
        this.shadowAudioManager = shadowOf(this.audioManager);
    }

    private GCAudioLogic newAudioLogic() {
        GCAudioLogic audioLogic = new GCAudioLogic(this.audioManager);
        // The callback is set after construction, so notifications during the constructor are not
        // counted.
        audioLogic.setVolumeCallback(() -> this.volumeChanges++);
        return audioLogic;
    }

    @Test
    public void volumesAreMutedWhileDeactivatedAndWhileTheUIShows() {
        // Stored before the logic is built; the sound-effect volume keeps its default of 1.
        GCState.setGameMusicVolume(0.8f);
        GCAudioLogic audioLogic = newAudioLogic();
        // A freshly built logic stays muted until reactivateAudio.
        assertEquals(0f, audioLogic.getMusicVolume(), 0f);
        assertEquals(0f, audioLogic.getSoundFxVolume(), 0f);

        audioLogic.reactivateAudio();
        assertEquals(0.8f, audioLogic.getMusicVolume(), 0f);
        assertEquals(1f, audioLogic.getSoundFxVolume(), 0f);

        audioLogic.beginDranoZoUI();
        assertEquals(0f, audioLogic.getMusicVolume(), 0f);
        assertEquals(0f, audioLogic.getSoundFxVolume(), 0f);

        audioLogic.endDranoZoUI();
        assertEquals(0.8f, audioLogic.getMusicVolume(), 0f);
        assertEquals(1f, audioLogic.getSoundFxVolume(), 0f);
        // Three notifications: reactivation, the start of the UI and its end.
        assertEquals(3, this.volumeChanges);
    }

    @Test
    public void focusIsRequestedAtLaunchAndOnReactivationAndAbandonedOnDeactivation() {
        GCAudioLogic audioLogic = newAudioLogic();
        // Construction alone already requests focus with AUDIOFOCUS_GAIN.
        ShadowAudioManager.AudioFocusRequest atLaunch = this.shadowAudioManager.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, atLaunch.durationHint);

        audioLogic.reactivateAudio();
        audioLogic.deactivateAudio();
        // Deactivation abandons the very request object made at construction, not a copy.
        assertSame(atLaunch.audioFocusRequest, this.shadowAudioManager.getLastAbandonedAudioFocusRequest());

        audioLogic.reactivateAudio();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, this.shadowAudioManager.getLastAudioFocusRequest().durationHint);
        // With nothing stored in this test, music comes back at the default of 1.
        assertEquals(1f, audioLogic.getMusicVolume(), 0f);
    }

    @Test
    public void noFocusIsRequestedWhenOtherAudioPlayedAtLaunchOrMusicIsOff() {
        // A static flag, so it is set before construction and reset in finally to keep it out of
        // later tests.
        GCAudioLogic.otherAudioPlayingAtLaunch = true;
        try {
            GCAudioLogic audioLogic = newAudioLogic();
            assertNull(this.shadowAudioManager.getLastAudioFocusRequest());
            audioLogic.reactivateAudio();
            assertNull(this.shadowAudioManager.getLastAudioFocusRequest());
            // No focus was requested, so music stays muted while sound effects still play at 1.
            assertEquals(0f, audioLogic.getMusicVolume(), 0f);
            assertEquals(1f, audioLogic.getSoundFxVolume(), 0f);
        } finally {
            GCAudioLogic.otherAudioPlayingAtLaunch = false;
        }

        // A stored music volume of 0 also means no focus request on reactivation.
        GCState.setGameMusicVolume(0f);
        newAudioLogic().reactivateAudio();
        assertNull(this.shadowAudioManager.getLastAudioFocusRequest());
    }

    @Test
    public void focusLossMutesOnlyMusicUntilAGainOrAGrantedVolumeChange() {
        GCAudioLogic audioLogic = newAudioLogic();
        audioLogic.reactivateAudio();
        // The listener comes from the focus request made by this logic.
        AudioManager.OnAudioFocusChangeListener listener = this.shadowAudioManager.getLastAudioFocusRequest().listener;

        // A duckable transient loss mutes music but leaves sound effects at 1.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, audioLogic.getMusicVolume(), 0f);
        assertEquals(1f, audioLogic.getSoundFxVolume(), 0f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, audioLogic.getMusicVolume(), 0f);
        // Three notifications: reactivation, the loss and the gain.
        assertEquals(3, this.volumeChanges);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a full loss, the music setter is expected to ask for focus again. The scripted
        // failure keeps music muted even though 0.5 was asked for.
        this.shadowAudioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        audioLogic.setMusicVolume(0.5f);
        assertEquals(0f, audioLogic.getMusicVolume(), 0f);
        this.shadowAudioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Once a request is granted, the same call takes effect at 0.5.
        audioLogic.setMusicVolume(0.5f);
        assertEquals(0.5f, audioLogic.getMusicVolume(), 0f);
    }

    @Test
    public void volumeSettingsTellTheGameAndLastIntoTheNextLaunch() {
        GCAudioLogic audioLogic = newAudioLogic();
        audioLogic.reactivateAudio();
        // Reset so only the two setter calls below are counted.
        this.volumeChanges = 0;

        audioLogic.setMusicVolume(0.3f);
        audioLogic.setSoundFxVolume(0.6f);
        assertEquals(2, this.volumeChanges);
        assertEquals(0.3f, audioLogic.getMusicVolume(), 0f);
        assertEquals(0.6f, audioLogic.getSoundFxVolume(), 0f);

        // A second logic in the same test reads back what the setters stored through GCState.
        GCAudioLogic nextLaunch = newAudioLogic();
        nextLaunch.reactivateAudio();
        assertEquals(0.3f, nextLaunch.getMusicVolume(), 0f);
        assertEquals(0.6f, nextLaunch.getSoundFxVolume(), 0f);
    }
}
