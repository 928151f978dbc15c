/*
 * Keeps a cache of experiment assignments parsed from two JSON arrays held in GCState, the
 * experiments and the overrides, with overrides layered on top. The cache is re-parsed whenever
 * either stored string changes. waitFor hands a callback the variation ID at once when the
 * experiment is known. Otherwise it queues the callback until the first setExperiments, which
 * stores the new set, runs the queue and then marks delivery by nulling the queue. After that,
 * unknown experiments resolve to the default at once.
 */
package dranozo.sdk;

import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCExperiments {
    static private Log log = new Log(GCExperiments.class.getSimpleName());

    /**
     * Guards callbacks. Both setExperiments and waitFor take it while already holding the class
     * lock, always in that order.
     */
    static private final Object callbacksLock = new Object();
    /**
     * Holds resolutions requested before the first setExperiments; it becomes null once that call
     * has run them, and stays null.
     */
    static private ArrayList<Runnable> callbacks = new ArrayList<>();
    static public HashMap<String, Experiment> experimentsCache = new HashMap<String, Experiment>();
    /**
     * The last strings parsed into the cache, compared with GCState to detect a change.
     */
    static private String experimentsCacheValue = "";
    static private String overridesCacheValue = "";

    static public interface IExperimentCallback {
        void onResolved(String value);
    }

    static public class Experiment {
        private String experimentID;
        private String variationID;
        private String variationValue;

        public Experiment(String experimentID, String variationID, String variationValue) {
            this.experimentID = experimentID;
            this.variationID = variationID;
            this.variationValue = variationValue;
        }

        public String getExperimentID() {
            return this.experimentID;
        }

        public String getVariationID() {
            return this.variationID;
        }

        public String getVariationValue() {
            return this.variationValue;
        }
    }

    static private void resolveLater(String experimentID, String defaultValue, IExperimentCallback callback) {
        // Runs from the queue after callbacks has been nulled, so waitFor cannot queue it again;
        // it resolves with the variation or the default.
        waitFor(experimentID, defaultValue, callback);
    }

    static public String get(String experimentID, String defaultValue) {
        Experiment experiment = getExperiment(experimentID);
        // Returns the variation ID, not the variation value. Example: variationID "B" gives "B";
        // "[control]" or a missing experiment gives defaultValue.
        return experiment != null && !experiment.getVariationID().equals("[control]") ? experiment.getVariationID() : defaultValue;
    }

    // getExperiment, setExperiments and waitFor share the cache, so they hold the class lock.
    static public synchronized Experiment getExperiment(String experimentID) {
        String currentExperiments = GCState.getExperiments();
        String currentOverrides = GCState.getExperimentsOverride();

        // Entries are parsed into the existing map, so they are only added or replaced, never
        // removed. Overrides are parsed second, so an override with the same ID wins.
        if (!currentExperiments.equals(experimentsCacheValue) || !currentOverrides.equals(overridesCacheValue)) {
            experimentsCache = parseExperiments(currentExperiments, experimentsCache);
            experimentsCacheValue = currentExperiments;

            experimentsCache = parseExperiments(currentOverrides, experimentsCache);
            overridesCacheValue = currentOverrides;
        }

        return experimentsCache.get(experimentID);
    }

    static public HashMap<String, Experiment> parseExperiments(String json, HashMap<String, Experiment> target) {
        // A null target gets a new map; otherwise the caller's map is filled in place and
        // returned. Null or empty JSON leaves it unchanged.
        if (target == null) {
            target = new HashMap<>();
        }

        if (json != null && json.length() > 0) {
            try {
                JSONArray experimentsJSON = new JSONArray(json);
                for (int i = 0; i < experimentsJSON.length(); i++) {
                    JSONObject nextExperiment = experimentsJSON.getJSONObject(i);
                    String experimentID = nextExperiment.getString("experimentID");

                    target.put(experimentID, new Experiment(experimentID, nextExperiment.getString("variationID"), nextExperiment.getString("variationValue")));
                }
            } catch (JSONException e) {
                log.error("Error parsing json: " + json, e);
            }
        }

        return target;
    }

    /**
     * The array follows HashMap order, so element order is unspecified. Any throwable is rethrown
     * unchanged through sneakyThrow.
     */
    static public String serializeExperiments(HashMap<String, Experiment> sourceMap) {
        try {
            JSONArray experimentsJSON = new JSONArray();
            Iterator<Experiment> experimentIterator = sourceMap.values().iterator();

            while(experimentIterator.hasNext()) {
                Experiment nextExperiment = experimentIterator.next();
                JSONObject data = new JSONObject();
                data.put("experimentID", nextExperiment.getExperimentID());
                data.put("variationID", nextExperiment.getVariationID());
                data.put("variationValue", nextExperiment.getVariationValue());
                experimentsJSON.put(data);
                log.info("Experiment " + nextExperiment.getExperimentID() + " = " + nextExperiment.getVariationID());
            }

            return experimentsJSON.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    static private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is never checked and the original throwable propagates; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    static public synchronized void setExperiments(HashMap<String, Experiment> experiments) {
        String serialized = serializeExperiments(experiments);
        GCState.setExperiments(serialized);
        // The given map becomes the cache itself, so later changes to it show through; the cached
        // overrides go on top, as getExperiment would put them.
        experimentsCache = parseExperiments(overridesCacheValue, experiments);
        // Recording the serialized string means the next getExperiment finds no change and skips
        // re-parsing, unless the overrides changed.
        experimentsCacheValue = serialized;
        synchronized(callbacksLock) {
            // Non-null only on the first call, so queued callbacks run exactly once; later calls
            // run nothing.
            if (callbacks != null) {
                ArrayList<Runnable> localCallbacks = callbacks;
                callbacks = null;

                // Callbacks run while the lock is held.
                for (Runnable cb : localCallbacks) {
                    cb.run();
                }
            }
        }
    }

    static public synchronized void waitFor(String experimentID, String defaultValue, IExperimentCallback callback) {
        Experiment experiment = getExperiment(experimentID);
        synchronized(callbacksLock) {
            // Unlike get, a "[control]" variation is passed to the callback as it is.
            if (experiment != null) {
                // Callbacks run while the lock is held, so a callback that blocks on another
                // thread calling into this class can deadlock.
                callback.onResolved(experiment.getVariationID());
            } else if (callbacks == null) {
                // The queue is gone, meaning experiments were already delivered, so a missing
                // experiment resolves to the default at once.
                callback.onResolved(defaultValue);
            } else {
                callbacks.add(() -> {
                    resolveLater(experimentID, defaultValue, callback);
                });
            }

        }
    }
}
