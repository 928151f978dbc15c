package dranozo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored state, kept in the app's SharedPreferences so that it outlives a launch. The game
 * calls init once, before it builds a GCAudioLogic or calls GCExperiments.
 */
public class GCState {
    /**
     * Null until init runs, so any getter or setter called before init throws
     * NullPointerException.
     */
    static private SharedPreferences preferences;

    static public void init(Context context) {
        preferences = context.getSharedPreferences(GCState.class.getName(), Context.MODE_PRIVATE);
    }

    static public float getGameMusicVolume() {
        // Defaults to 1, full volume, until the player stores a setting.
        return preferences.getFloat("gameMusicVolume", 1f);
    }

    static public void setGameMusicVolume(float value) {
        // apply writes to disk in the background, but this process can read the new value at once.
        preferences.edit().putFloat("gameMusicVolume", value).apply();
    }

    static public float getGameSoundFxVolume() {
        return preferences.getFloat("gameSoundFxVolume", 1f);
    }

    static public void setGameSoundFxVolume(float value) {
        preferences.edit().putFloat("gameSoundFxVolume", value).apply();
    }

    static public String getExperiments() {
        // Empty when nothing is stored; parseExperiments then keeps the map it was given.
        return preferences.getString("experiments", "");
    }

    static public void setExperiments(String value) {
        preferences.edit().putString("experiments", value).apply();
    }

    static public String getExperimentsOverride() {
        return preferences.getString("experimentsOverride", "");
    }

    static public void setExperimentsOverride(String value) {
        preferences.edit().putString("experimentsOverride", value).apply();
    }
}
