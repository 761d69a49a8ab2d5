/*
 * Stores the password "12369" before each test and resumes a login screen, then draws on its
 * pattern view. The right gesture is cells 1, 2, 3, 6, 9. drawWrong draws 1, 4, 7, 8 and runs one
 * second of looper time. countdown returns the lock text only while it is visible. The tests move
 * the looper clock and the stored lockTime to walk through a lock and how it grows.
 */
package cn.com.brivotia.mobileotp.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.SplashActivity;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 4 (gesture login): wrong gestures tell the tries left; the fifth locks with a countdown that
 * outlives a resume and ends; locks grow to a day, whose re-register starts the app anew.
 */
public class GestureLockTest extends AppTestBase {

    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void openLogin() {
        store.put("passWord", "12369");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    private void drawWrong() {
        draw(login.findViewById(R.id.lock_pattern), 1, 4, 7, 8);
        idleFor(1000);
    }

    private String countdown() {
        TextView time = login.findViewById(R.id.time_count);
        return time.getVisibility() == View.VISIBLE ? time.getText().toString() : null;
    }

    private boolean rightGestureOpensMain() {
        draw(login.findViewById(R.id.lock_pattern), 1, 2, 3, 6, 9);
        Intent next = nextStarted();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void wrongGesturesTellTriesLeftAndTheFifthLocksForAMinute() {
        // A three-cell gesture only gets the too-short toast and is not counted: the next wrong
        // gesture reports 1 wrong and 4 left.
        draw(login.findViewById(R.id.lock_pattern), 1, 2, 3);
        assertEquals(login.getString(R.string.password_too_short), latestToast());
        drawWrong();
        assertEquals(login.getString(R.string.wrong_passwd_part1) + " 1 "
                + login.getString(R.string.wrong_passwd_part2) + " 4 " + login.getString(R.string.wrong_passwd_part3),
                latestToast());
        for (int i = 2; i <= 5; i++) {
            drawWrong();
        }
        // The fifth wrong gesture sets unlockingTime to 1 and starts a countdown from 00:59;
        // during that lock even the right gesture is refused.
        assertEquals(1, store.get("unlockingTime", 0));
        assertEquals(login.getString(R.string.lock_time_left, "00:59"), countdown());
        assertFalse(rightGestureOpensMain());

        // A new login screen keeps the lock.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        idle();
        assertNotNull(countdown());
        assertFalse(rightGestureOpensMain());

        // Half a minute later the resumed screen counts from the stored lock time.
        store.put("lockTime", System.currentTimeMillis() - 30000);
        controller.pause().resume();
        idle();
        assertEquals(login.getString(R.string.lock_time_left, "00:30"), countdown());

        // Another 30 seconds of looper time ends the lock and hides the countdown; the right
        // gesture then opens the main screen and finishes login.
        idleFor(30000);
        assertNull(countdown());
        assertTrue(rightGestureOpensMain());
        assertTrue(login.isFinishing());
    }

    @Test
    public void locksGrowToADayWhoseReRegisterClearsTheApp() {
        for (int i = 1; i <= 5; i++) {
            drawWrong();
        }
        // Each round waits out the current lock, which is unlockingTime minutes of looper time.
        // One more wrong gesture then sets the next length: 2, 4 and 8 minutes, then 24 * 60 =
        // 1440, a day.
        for (int m : new int[] {2, 4, 8, 24 * 60}) {
            idleFor(60000L * (Integer) store.get("unlockingTime", 0));
            assertNull(countdown());
            drawWrong();
            assertEquals(m, store.get("unlockingTime", 0));
            assertNotNull(countdown());
        }
        assertEquals(login.getString(R.string.lock_time_left, "23:59:59"), countdown());
        assertEquals(View.VISIBLE, login.findViewById(R.id.re_register_warning).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.re_register).getVisibility());

        click(login, R.id.re_register);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming re-register empties the stored password, so get returns "" instead of the
        // fallback, and the app restarts at the splash.
        assertEquals("", store.get("passWord", "12369"));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
