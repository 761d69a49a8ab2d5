/*
 * Shifts the time of another TimeSource by a clock correction. The correction is stored in whole
 * minutes under "timeCorrectionMinutes" in the default preferences.
 */
package cn.com.brivotia.mobileotp.util.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CorrectedTimeSource implements TimeSource {

    private final TimeSource baseTimeSource;
    private final SharedPreferences preferences;
    private final Object lock = new Object();
    /**
     * Read once and then kept; a later change to the preference is not seen by this instance.
     */
    private Integer cachedCorrection;

    public CorrectedTimeSource(Context context, TimeSource base) {
        baseTimeSource = base;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public long now() {
        // A correction of -2 subtracts 120000 ms from the base time.
        return baseTimeSource.now() + (getCorrectionMinutes() * 60000L);
    }

    public int getCorrectionMinutes() {
        // The lock makes the first lazy read happen once even when several threads call this
        // together.
        synchronized (lock) {
            if (cachedCorrection == null) {
                cachedCorrection = preferences.getInt("timeCorrectionMinutes", 0);
            }
            return cachedCorrection;
        }
    }
}
