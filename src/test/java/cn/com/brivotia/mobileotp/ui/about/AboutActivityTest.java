/*
 * Opens the About screen through a subclass that records Up, then checks the version label, the
 * two document links and Up navigation. The intent names AboutActivity while the built class is
 * UpAbout. click runs the looper, so each link's start can be read with nextStarted.
 */
package cn.com.brivotia.mobileotp.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.PrivacyPolicyActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.UserProtocolActivity;
import cn.com.brivotia.mobileotp.ui.setting.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 14, About: the version, the two documents, and Up back to the settings screen.
 */
public class AboutActivityTest extends AppTestBase {

    /**
     * Robolectric's navigateUpTo does nothing; a device, with the parent in the task, finishes
     * this screen and hands the Up intent to the parent. This records that intent.
     */
    public static class UpAbout extends AboutActivity {
        /**
         * Null until navigateUpTo runs; the test reads it after selecting home.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            finish();
            // Returning true reports that navigation succeeded, as a device does when it finds the
            // parent.
            return true;
        }
    }

    @Test
    public void showsVersionOpensDocumentsAndUpReturnsToSettings() throws Exception {
        UpAbout about = Robolectric.buildActivity(UpAbout.class,
                new Intent().setClassName(app, AboutActivity.class.getName())).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The label is "V " followed by the package's versionName, read at run time rather than
        // fixed in the test.
        assertEquals("V " + version, ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());

        click(about, R.id.about_activity_user_protocol_rlt);
        assertEquals(UserProtocolActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(about, R.id.about_activity_privacy_policy_rlt);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        int options = about.getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home must be handled, returning true, and must pass navigateUpTo an intent for
        // SettingsActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing settings screen is reused
        // instead of stacking a new one.
        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = about.up;
        assertEquals(SettingsActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
