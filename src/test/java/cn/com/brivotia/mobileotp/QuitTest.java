/*
 * Checks the quit prompts through backShowsDialog, which presses back and runs the looper. It then
 * asserts that a new dialog is showing with the given message and that the screen stays open. One
 * test stores a default user and a password, then presses back on the main and login screens. The
 * other opens Settings, About and Add, accepts the Add screen's warning, and expects all three
 * screens to be finishing.
 */
package cn.com.brivotia.mobileotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.brivotia.mobileotp.ui.about.AboutActivity;
import cn.com.brivotia.mobileotp.ui.add.AddActivity;
import cn.com.brivotia.mobileotp.ui.add.AddPresenterImpl;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;
import cn.com.brivotia.mobileotp.ui.setting.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 15, quit: back on the main and login screens asks whether to quit; quitting finishes every
 * open screen (MyApplication.finishAll, reached through the Add screen's quit warning).
 */
public class QuitTest extends AppTestBase {

    private AlertDialog backShowsDialog(Activity activity, int message) {
        // Keeping the previous latest dialog lets assertNotSame prove the back press made a new
        // dialog, rather than finding one left over from earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.onBackPressed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        assertTrue(!activity.isFinishing());
        return dialog;
    }

    @Test
    public void backOnMainAndLoginAsksToQuit() {
        AddPresenterImpl add = AddPresenterImpl.getInstance(app, null);
        add.addUser("alice", "123456", "1234567890123456", "0", "0", "0", "0");
        add.saveEntry("alice", "0", "0");
        store.put("passWord", "1235");

        backShowsDialog(Robolectric.buildActivity(MainActivity.class).setup().get(), R.string.whether_to_quit);
        backShowsDialog(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.string.whether_to_quit);
    }

    @Test
    public void quitFinishesEveryOpenScreen() {
        Activity[] screens = {Robolectric.buildActivity(SettingsActivity.class).setup().get(),
                Robolectric.buildActivity(AboutActivity.class).setup().get(),
                Robolectric.buildActivity(AddActivity.class).setup().get()};
        AlertDialog warning = backShowsDialog(screens[2], R.string.quit_app_warning);

        // Accepting the warning on the Add screen must also finish Settings and About, so the quit
        // reaches screens other than the one that asked.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (Activity screen : screens) {
            assertTrue(screen.getLocalClassName(), screen.isFinishing());
        }
    }
}
