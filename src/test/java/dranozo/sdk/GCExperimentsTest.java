/*
 * Checks GCExperiments lookups against experiments stored as JSON in GCState, including the
 * override list, which wins over stored and server values. It also covers waits that
 * setExperiments resolves and JSON parsing in both directions. The json helper builds one
 * experiment whose variationValue is its variationID plus -value, so tests can tell the two fields
 * apart.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GCExperiments lives for the whole run: each test uses its own experiment IDs, and only one calls
 * setExperiments.
 */
@RunWith(RobolectricTestRunner.class)
public class GCExperimentsTest {

    @Before
    public void setUp() {
        // Each test reinitialises GCState before touching GCExperiments.
        GCState.init(RuntimeEnvironment.getApplication());
    }

    private static String json(String experimentID, String variationID) {
        // For example, json("a", "one") gives
        // {"experimentID":"a","variationID":"one","variationValue":"one-value"}.
        return "{\"experimentID\":\"" + experimentID + "\",\"variationID\":\"" + variationID + "\",\"variationValue\":\"" + variationID + "-value\"}";
    }

    @Test
    public void lookUpReadsStoredExperiments() {
        // Only stored in GCState, never handed to setExperiments. get still returns the
        // variationID, and getExperiment returns the whole record.
        GCState.setExperiments("[" + json("lookUp", "blue") + "]");
        assertEquals("blue", GCExperiments.get("lookUp", "default"));
        assertEquals("blue-value", GCExperiments.getExperiment("lookUp").getVariationValue());
    }

    @Test
    public void lookUpGivesTheDefaultForControlAndUnknownAndAppliesOverrides() {
        // A [control] variation counts as none, so its lookup gives the caller's default.
        GCState.setExperiments("[" + json("control", "[control]") + "," + json("overridden", "stored") + "]");
        GCState.setExperimentsOverride("[" + json("overridden", "override") + "]");
        try {
            assertEquals("default", GCExperiments.get("control", "default"));
            assertEquals("default", GCExperiments.get("unknown", "default"));
            // An unknown ID gives the default from get but null from getExperiment.
            assertNull(GCExperiments.getExperiment("unknown"));
            assertEquals("override", GCExperiments.get("overridden", "default"));
        } finally {
            // Cleared so this override cannot reach lookups in other tests.
            GCState.setExperimentsOverride("");
        }
    }

    @Test
    public void setExperimentsResolvesEarlierWaitsAndLaterOnesAtOnce() {
        List<String> resolved = new ArrayList<>();
        GCExperiments.waitFor("waited", "default", resolved::add);
        GCExperiments.waitFor("neverSet", "default", resolved::add);
        GCState.setExperimentsOverride("[" + json("keptOverride", "override") + "]");
        assertEquals("override", GCExperiments.get("keptOverride", "default"));
        // Neither wait resolves before setExperiments is called.
        assertEquals(0, resolved.size());

        HashMap<String, GCExperiments.Experiment> experiments = new HashMap<>();
        experiments.put("waited", new GCExperiments.Experiment("waited", "green", "1"));
        experiments.put("keptOverride", new GCExperiments.Experiment("keptOverride", "server", "2"));
        try {
            GCExperiments.setExperiments(experiments);
            // In registration order: waited resolves with green, and neverSet, absent from the
            // map, resolves with its own default.
            assertEquals(List.of("green", "default"), resolved);
            // The stored override still beats the server's value for the same ID.
            assertEquals("override", GCExperiments.get("keptOverride", "default"));

            GCExperiments.waitFor("neverSet", "later", resolved::add);
            // A wait registered after setExperiments resolves at once, before waitFor returns.
            assertEquals("later", resolved.get(2));
            // setExperiments also wrote the map to GCState as JSON, which parses back.
            assertEquals("green", GCExperiments.parseExperiments(GCState.getExperiments(), null).get("waited").getVariationID());
        } finally {
            GCState.setExperimentsOverride("");
        }
    }

    @Test
    public void experimentsRoundTripThroughJSON() {
        HashMap<String, GCExperiments.Experiment> parsed = GCExperiments.parseExperiments("[" + json("a", "one") + "," + json("b", "two") + "]", null);
        // Serialising and reparsing keeps both IDs and both fields of each experiment.
        HashMap<String, GCExperiments.Experiment> reparsed = GCExperiments.parseExperiments(GCExperiments.serializeExperiments(parsed), null);
        assertEquals(2, reparsed.size());
        assertEquals("two", reparsed.get("b").getVariationID());
        assertEquals("one-value", reparsed.get("a").getVariationValue());
    }

    @Test
    public void badOrEmptyJSONKeepsWhatWasReadBefore() {
        // The entry lacking variation fields ends parsing there. The entry after it is dropped
        // too, leaving only good.
        HashMap<String, GCExperiments.Experiment> target = GCExperiments.parseExperiments("[" + json("good", "one") + ",{\"experimentID\":\"bad\"}," + json("after", "two") + "]", null);
        assertEquals(1, target.size());
        assertEquals("one", target.get("good").getVariationID());

        // Null or empty input returns the same target map, unchanged.
        assertSame(target, GCExperiments.parseExperiments(null, target));
        assertSame(target, GCExperiments.parseExperiments("", target));
        assertEquals(1, target.size());
    }
}
