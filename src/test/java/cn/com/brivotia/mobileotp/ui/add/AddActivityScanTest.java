/*
 * Stores one user, opens the Add screen, and feeds a four-part text through the test scanner. It
 * expects the screen to finish, the scanned user to become current, and two users to be stored in
 * all.
 */
package cn.com.brivotia.mobileotp.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Add screen's scan: "username|networkTime|localTime|osType" adds the user,
 * makes it the default and closes the screen.
 */
public class AddActivityScanTest extends AppTestBase {

    @Test
    public void scanAddsTheUserAndCloses() throws Exception {
        AddPresenterImpl.getInstance(app, null).addUser("alice", "123456", "1234567890123456", "0", "0", "0", "0");
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();

        scan(add, R.id.title_bar_operation_img, "carol|20240101|20240102|android");

        assertTrue(add.isFinishing());
        UserInfo current = UserModel.getInstance(app).getCurrent();
        assertEquals("carol", current.getRealName());
        // The scanned text's second field ends up in productName, and the new current user's tag
        // reads "1".
        assertEquals("20240101", current.getProductName());
        assertEquals("1", current.getUserTag());
        assertEquals(2, UserModel.getInstance(app).count());
    }
}
