package dranozo.sdk.utilities;

/**
 * Writes to android.util.Log under one tag; debug, info and error output are each switched on or
 * off when the log is made.
 */
public class Log {
    private String tag;
    /**
     * These are fixed at construction, and no method changes them later.
     */
    private boolean isDebugOn, isInfoOn, isErrorOn;

    public Log(String tag) {
        // Switches all three levels on.
        this(tag, true, true, true);
    }

    public Log(String tag, boolean isDebugOn, boolean isInfoOn, boolean isErrorOn) {
        this.tag = tag;
        this.isDebugOn = isDebugOn;
        this.isInfoOn = isInfoOn;
        this.isErrorOn = isErrorOn;
    }

    public void debug(String message) {
        if (this.isDebugOn)
            android.util.Log.d(this.tag, message);
    }

    public void info(String message) {
        if (this.isInfoOn)
            android.util.Log.i(this.tag, message);
    }

    public void error(String message, Throwable throwable) {
        if (this.isErrorOn)
            android.util.Log.e(this.tag, message, throwable);
    }
}
