/*
 * Drives SetPwdActivity through drawing, confirming and saving a gesture pattern, then uses that
 * pattern on LoginActivity. A new SetPwdActivity is built before each test. Patterns are drawn as
 * sequences of cell numbers, and the right button steps from the first drawing to confirmation to
 * saving. The stored "passWord" is the drawn cells as a digit string. The second test checks that
 * short, mismatched and restarted patterns leave it empty until both drawings agree.
 */
package cn.com.brivotia.mobileotp.ui.setpwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Setting the gesture password, and the right gesture at the gesture login.
 */
public class SetPwdActivityTest extends AppTestBase {

    private SetPwdActivity set;

    @Before
    public void openSetPwd() {
        set = Robolectric.buildActivity(SetPwdActivity.class).setup().get();
    }

    @Test
    public void setGestureThenLogInWithIt() {
        // The finger passes over 2 and 6 on its way, which count as drawn.
        draw(set.findViewById(R.id.lock_pattern), 1, 3, 9);
        // The same button is reused: its label reads next step after the first drawing and confirm
        // after the second.
        Button right = set.findViewById(R.id.right_btn);
        assertEquals(set.getString(R.string.nextStep), right.getText().toString());
        click(set, R.id.right_btn);
        draw(set.findViewById(R.id.lock_pattern), 1, 2, 3, 6, 9);
        assertEquals(set.getString(R.string.confirm), right.getText().toString());
        click(set, R.id.right_btn);
        // The cells are saved as digits in the order crossed, so drawing 1, 3, 9 (passing over 2
        // and 6) gives "12369", which equals the confirmation drawing.
        assertEquals("12369", store.get("passWord", ""));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(set.isFinishing());
        // The pattern also goes back to the caller as the "passWord" extra of an OK result.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("12369", shadowOf(set).getResultIntent().getStringExtra("passWord"));

        // A fresh LoginActivity reads the pattern saved above, so drawing the same cells must open
        // MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        draw(login.findViewById(R.id.lock_pattern), 1, 2, 3, 6, 9);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void shortOrDifferentPatternsAreRefusedAndLeftStartsOver() {
        // Three cells are refused with a toast and the right button stays hidden, while the four
        // cells drawn next are accepted.
        draw(set.findViewById(R.id.lock_pattern), 1, 2, 3);
        assertEquals(set.getString(R.string.password_too_short), latestToast());
        assertEquals(View.INVISIBLE, set.findViewById(R.id.right_btn).getVisibility());

        draw(set.findViewById(R.id.lock_pattern), 1, 2, 3, 6);
        click(set, R.id.right_btn);
        draw(set.findViewById(R.id.lock_pattern), 1, 4, 7, 8);
        assertEquals(set.getString(R.string.passwords_not_consistent), latestToast());
        // After a mismatch, pressing right neither shows the save dialog nor stores anything.
        click(set, R.id.right_btn);
        assertNull(ShadowDialog.getLatestDialog());
        // The default is "", so this also passes when no password key exists at all.
        assertEquals("", store.get("passWord", ""));

        // Starting over, the next drawing is a new first pattern.
        click(set, R.id.left_btn);
        assertEquals(View.INVISIBLE, set.findViewById(R.id.left_btn).getVisibility());
        draw(set.findViewById(R.id.lock_pattern), 1, 4, 7, 8);
        click(set, R.id.right_btn);
        draw(set.findViewById(R.id.lock_pattern), 1, 4, 7, 8);
        click(set, R.id.right_btn);
        assertEquals("1478", store.get("passWord", ""));

        // Back is refused even with a pattern stored: the activity shows a toast and stays open.
        set.onBackPressed();
        assertEquals(set.getString(R.string.need_a_login_password), latestToast());
        assertFalse(set.isFinishing());
    }
}
