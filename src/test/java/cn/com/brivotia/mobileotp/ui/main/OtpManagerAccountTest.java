package cn.com.brivotia.mobileotp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;

import org.junit.Test;

/**
 * Job 9's store rule: a scanned account (user tag "1") seen again with a new seed replaces its
 * seed and keeps its default flag; the same seed again is a duplicate.
 */
public class OtpManagerAccountTest extends AppTestBase {

    @Test
    public void rescannedAccountReplacesSeedKeepsDefault() {
        OtpManager manager = OtpManager.getInstance(app, null);
        assertTrue(manager.addAccount("0", "sn1", "code1", "张三", "prod", "seedA", "1"));
        // The second add comes with the flag false, as any add into a non-empty store does.
        assertTrue(manager.addAccount("0", "sn1", "code1", "张三", "prod", "seedB", "1"));
        assertFalse(manager.addAccount("0", "sn1", "code1", "张三", "prod", "seedB", "1"));

        UserModel users = UserModel.getInstance(app);
        UserInfo row = users.findEntry("张三", "prod", "1");
        assertEquals("seedB", row.getUserSeed());
        assertTrue(row.isDefault());
        assertEquals(1, users.count());
    }
}
