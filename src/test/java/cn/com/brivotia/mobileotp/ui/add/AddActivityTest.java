/*
 * Exercises the Add screen and its presenter. The first test types a name, creates and copies a
 * user, then backs out. The second clears the name and presses back with no user created. The
 * third calls the presenter directly to check which entry is default and that a repeated name is
 * refused.
 */
package cn.com.brivotia.mobileotp.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 10 (add a user: Create, copy, back with the result) and its rules: the name length gate,
 * back with no user, the presenter's default flag and duplicate refusal.
 */
public class AddActivityTest extends AppTestBase {

    private AddActivity open() throws Exception {
        return start(new Intent(app, AddActivity.class));
    }

    @Test
    public void createCopyAndBackReturnSerial() throws Exception {
        AddActivity add = open();
        EditText name = add.findViewById(R.id.et_real_name);
        Button create = add.findViewById(R.id.bt_create);
        // One character leaves Create disabled and two enable it, so a name needs at least two
        // characters.
        name.setText("张");
        assertFalse(create.isEnabled());
        name.setText("张三");
        click(add, R.id.bt_create);
        String serial = ((TextView) add.findViewById(R.id.et_serial_no)).getText().toString();
        String code = ((TextView) add.findViewById(R.id.et_active_code)).getText().toString();
        // The serial must be six characters matching an optional minus and digits, so either six
        // digits or a minus with five; the activation code is exactly sixteen digits.
        assertTrue(serial, serial.matches("-?\\d{5,6}") && serial.length() == 6);
        assertTrue(code, code.matches("\\d{16}"));
        UserInfo current = UserModel.getInstance(app).getCurrent();
        assertEquals("张三", current.getRealName());
        assertEquals(serial, current.getSerialNumber());

        click(add, R.id.bt_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The copied text is three labelled lines (name, serial, activation code), each ending in
        // CRLF.
        assertEquals("用户名：张三\r\n序列号：" + serial + "\r\n激活码：" + code + "\r\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After a user is created, back finishes with RESULT_OK and returns the serial under
        // "serialNumber", instead of showing the warning.
        add.onBackPressed();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(serial, shadowOf(add).getResultIntent().getStringExtra("serialNumber"));
    }

    @Test
    public void clearedNameDisablesCreateAndBackWithoutUserWarns() throws Exception {
        AddActivity add = open();
        EditText name = add.findViewById(R.id.et_real_name);
        name.setText("张三");
        // Emptying the name after typing one disables Create again, so the enabled state follows
        // every edit.
        name.setText("");
        // A disabled button takes no tap, so the create handler's empty-name toast is unreachable.
        assertFalse(add.findViewById(R.id.bt_create).isEnabled());

        add.onBackPressed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(add.getString(R.string.quit_app_warning), shadowOf(warning).getMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void firstUserIsDefaultSavedEntryBecomesDefaultDuplicateRefused() {
        AddPresenter presenter = AddPresenterImpl.getInstance(app, null);
        UserModel users = UserModel.getInstance(app);
        assertTrue(presenter.addUser("甲", "111111", "1111", "0", "0", "0", "0"));
        assertTrue(presenter.addUser("乙", "222222", "2222", "0", "0", "0", "0"));
        // The first user added is default and the second is not; saveEntry then moves the default
        // to the saved user and clears it from the first.
        assertTrue(users.findEntry("甲", "0", "0").isDefault());
        assertFalse(users.findEntry("乙", "0", "0").isDefault());

        presenter.saveEntry("乙", "0", "0");
        assertEquals("乙", users.getCurrent().getRealName());
        assertFalse(users.findEntry("甲", "0", "0").isDefault());

        // Adding the same name and seeds again returns false, keeps the first serial and leaves
        // the count at two.
        assertFalse(presenter.addUser("甲", "333333", "3333", "0", "0", "0", "0"));
        assertEquals(2, users.count());
        assertEquals("111111", users.findEntry("甲", "0", "0").getSerialNumber());
    }
}
