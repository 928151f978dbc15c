package dranozo.sdk;

public class DranoZo {

    /**
     * Set on a GCAudioLogic by the game, which is told each time the effective volumes may change.
     */
    public interface VolumeCallback {
        /**
         * No values are passed; the game rereads getMusicVolume and getSoundFxVolume when this is
         * called.
         */
        void onVolumeChanged();
    }
}
