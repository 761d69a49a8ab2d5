/*
 * Stand-in for systembartint's SystemBarTintManager under the name the app uses; every call is
 * handed on to com.readystatesoftware.systembartint.SystemBarTintManager.
 */
package systembar.tint.core;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BarTintManager {

    private final SystemBarTintManager manager;

    public BarTintManager(Activity activity) {
        manager = new SystemBarTintManager(activity);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        manager.setStatusBarTintEnabled(enabled);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        manager.setNavigationBarTintEnabled(enabled);
    }

    public void setTintColor(int color) {
        manager.setTintColor(color);
    }
}
