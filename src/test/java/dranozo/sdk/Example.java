/*
 * Drives the SDK the way a game would. It builds an audio logic and steps it through activation, a
 * volume change and the SDK's UI. It then registers a wait on an experiment, stores an override,
 * and hands in parsed experiments before printing lookups. GCState.init runs first, ahead of every
 * other SDK call here.
 */
package dranozo.sdk;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part, run under Robolectric in place of a device: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        GCState.init(context);

        GCAudioLogic audioLogic = new GCAudioLogic((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Prints the effective volumes each time the logic says they may have changed.
        audioLogic.setVolumeCallback(() -> System.out.println("music=" + audioLogic.getMusicVolume() + " soundFx=" + audioLogic.getSoundFxVolume()));
        audioLogic.reactivateAudio();
        audioLogic.setMusicVolume(0.5f);
        audioLogic.beginDranoZoUI();
        audioLogic.endDranoZoUI();

        // Registered before setExperiments, so per GCExperimentsTest it resolves once the
        // experiments below are handed in, printing green.
        GCExperiments.waitFor("buttonColor", "grey", value -> System.out.println("waited for buttonColor: " + value));
        // Stored before setExperiments, so the lookup of level should print the override's hard
        // rather than easy.
        GCState.setExperimentsOverride("[{\"experimentID\":\"level\",\"variationID\":\"hard\",\"variationValue\":\"3\"}]");
        GCExperiments.setExperiments(GCExperiments.parseExperiments("["
                + "{\"experimentID\":\"buttonColor\",\"variationID\":\"green\",\"variationValue\":\"#00FF00\"},"
                + "{\"experimentID\":\"level\",\"variationID\":\"easy\",\"variationValue\":\"1\"},"
                + "{\"experimentID\":\"shop\",\"variationID\":\"[control]\",\"variationValue\":\"\"}]", null));

        // shop has a [control] variation and unknown has no entry, so both print the default;
        // level prints hard.
        for (String experimentID : new String[] {"buttonColor", "level", "shop", "unknown"})
            System.out.println(experimentID + " = " + GCExperiments.get(experimentID, "default"));
    }
}
