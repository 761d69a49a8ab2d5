package cn.com.brivotia.mobileotp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.ui.add.AddPresenterImpl;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6 (screen back on): the main screen asks for the gesture again when the screen comes back
 * on while it lives, and the login returns to it after the right one.
 */
public class ScreenOnTest extends AppTestBase {

    @Test
    public void screenOnAsksForTheGestureAndReturns() throws Exception {
        AddPresenterImpl users = AddPresenterImpl.getInstance(app, null);
        users.addUser("张三", "123456", "1234567890123456", "0", "0", "0", "0");
        users.saveEntry("张三", "0", "0");
        store.put("passWord", "12369");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertNull(nextStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent ask = nextStarted();
        assertEquals(Intent.ACTION_SCREEN_ON, ask.getAction());
        assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.filterEquals(ask));

        LoginActivity login = start(ask);
        // The screen on again before the gesture: the newer login answers for itself.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        LoginActivity again = start(nextStarted());
        draw(again.findViewById(R.id.lock_pattern), 1, 2, 3, 6, 9);
        assertTrue(again.isFinishing());
        assertFalse(login.isFinishing());
        draw(login.findViewById(R.id.lock_pattern), 1, 2, 3, 6, 9);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(nextStarted());

        // Once the main screen is gone, the screen coming on asks nothing.
        controller.pause().stop().destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(nextStarted());
    }
}
