package cn.com.brivotia.mobileotp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.widget.LockPatternView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the tests share: a fresh app state, the looper, the next started screen, and a finger
 * drawing on the pattern view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected PreferenceStore store;

    /**
     * Each test gets a new application and database, while these statics would outlive it.
     */
    @Before
    public void resetApp() throws Exception {
        String[] singletons = {"model.impl.UserModel", "model.impl.PreferenceStore",
                "ui.login.LoginPresenter", "ui.add.AddPresenterImpl", "ui.manage.UserManagerImpl",
                "ui.main.OtpManager", "ui.about.AboutPresenterImpl",
                "ui.pwdmanage.changegestruepwd.PasswordPresenterImpl"};
        for (String name : singletons) {
            setStatic(Class.forName("cn.com.brivotia.mobileotp." + name), "instance");
        }
        setStatic(cn.com.brivotia.mobileotp.util.UiMessages.class, "toast");
        app = RuntimeEnvironment.getApplication();
        store = PreferenceStore.getInstance(app);
    }

    private static void setStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Starts the screen the intent names and brings it to resumed, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Draws a gesture through the cells, numbered 1 to 9 by row as patternToString numbers them.
     */
    protected static void draw(LockPatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = view.getWidth() * ((cells[i] - 1) % 3 * 2 + 1) / 6f;
            float y = view.getHeight() * ((cells[i] - 1) / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Taps the scan icon, types the text into the scanner stand-in, presses its OK and hands its
     * result back to the screen; null text comes back as the scanner's Back does (no data).
     */
    protected void scan(Activity activity, int iconId, String text) throws Exception {
        click(activity, iconId);
        Intent request = nextStarted();
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;
        if (text != null) {
            Activity scanner = start(request);
            ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(text);
            form.getChildAt(1).performClick();
            resultCode = shadowOf(scanner).getResultCode();
            data = shadowOf(scanner).getResultIntent();
        }
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }
}
