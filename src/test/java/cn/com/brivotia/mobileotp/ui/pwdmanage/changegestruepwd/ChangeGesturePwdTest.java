/*
 * Drives the gesture-change screen by drawing on its lock pattern and reading the hint, toasts,
 * dialog and stored password. Each test starts from the stored gesture 12369, that is cells
 * 1-2-3-6-9. A drawn gesture is stored as its cell numbers in order, so 7-8-9-6 becomes "7896".
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 13, changing the gesture in password management: the old one first, then the new one
 * twice; five wrong old ones close the screen; the repaint link restarts the new one.
 */
public class ChangeGesturePwdTest extends AppTestBase {

    private ChangeGesturePwdActivity change;

    @Before
    public void openChange() {
        store.put("passWord", "12369");
        change = Robolectric.buildActivity(ChangeGesturePwdActivity.class).setup().get();
    }

    private void drawAndWait(int... cells) {
        draw(change.findViewById(R.id.lock_pattern), cells);
        // A second of idle lets any delayed work after a gesture run before the next one is drawn.
        idleFor(1000);
    }

    private String hint() {
        return ((TextView) change.findViewById(R.id.hint)).getText().toString();
    }

    @Test
    public void oldGestureThenNewOneTwiceChangesIt() {
        drawAndWait(1, 2, 3, 6, 9);
        assertEquals(change.getString(R.string.please_input_new_password), hint());
        drawAndWait(7, 8, 9, 6);
        drawAndWait(7, 8, 9, 6);
        assertEquals("7896", store.get("passWord", ""));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The password is already stored when the dialog shows; its positive button closes the
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(change.isFinishing());
    }

    @Test
    public void differentNewGestureIsRefusedAndRepaintStartsOver() {
        drawAndWait(1, 2, 3, 6, 9);
        drawAndWait(7, 8, 9, 6);
        // A second new gesture that differs from the first is refused, and the old password is
        // kept.
        drawAndWait(1, 4, 7, 8);
        assertEquals(change.getString(R.string.passwords_not_consistent), latestToast());
        assertEquals("12369", store.get("passWord", ""));

        // Repaint restarts only the new-gesture step: the old gesture is not asked again before
        // 1478 is drawn twice.
        click(change, R.id.pwd_manage_activity_repaint);
        assertEquals(change.getString(R.string.reset_successfully), latestToast());
        drawAndWait(1, 4, 7, 8);
        drawAndWait(1, 4, 7, 8);
        assertEquals("1478", store.get("passWord", ""));
    }

    @Test
    public void fiveWrongOldGesturesCloseTheScreen() {
        // Four wrong old gestures leave the screen open; the fifth closes it without changing the
        // password.
        for (int i = 1; i <= 4; i++) {
            drawAndWait(1, 4, 7, 8);
        }
        assertFalse(change.isFinishing());
        drawAndWait(1, 4, 7, 8);
        assertTrue(change.isFinishing());
        assertEquals("12369", store.get("passWord", ""));
    }
}
