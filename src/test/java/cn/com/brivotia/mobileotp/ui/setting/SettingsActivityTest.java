/*
 * Builds SettingsActivity and clicks its three rows in turn, checking after each click which
 * activity was started next. Each nextStarted() call is read straight after its own click, so
 * every row is paired with exactly one screen, in the order management, password management,
 * about.
 */
package cn.com.brivotia.mobileotp.ui.setting;

import static org.junit.Assert.assertEquals;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.ui.about.AboutActivity;
import cn.com.brivotia.mobileotp.ui.manage.ManageActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.PwdManageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 11, settings: its three rows open account management, password management and about.
 */
public class SettingsActivityTest extends AppTestBase {

    @Test
    public void rowsOpenManagePasswordAndAbout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.settings_activity_account_manage_rlt);
        assertEquals(ManageActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(settings, R.id.settings_activity_password_manage_rlt);
        assertEquals(PwdManageActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(settings, R.id.settings_activity_about_rlt);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
