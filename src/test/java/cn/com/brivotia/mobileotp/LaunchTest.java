/*
 * Builds the intent the launcher would send to the splash and runs only onCreate. It then prints
 * the started screen and the screen it opened next, and checks that on a fresh app state the next
 * screen is the consent screen.
 */
package cn.com.brivotia.mobileotp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does and prints where it goes (README's start command).
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherStartsSplashThenConsent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        // Only create is run, so the splash must have started the next screen by the end of
        // onCreate for nextStarted to see it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).create().get();
        System.out.println("started: " + splash.getLocalClassName());
        Intent next = nextStarted();
        System.out.println("goes to: " + next.getComponent().getShortClassName());
        assertEquals(ProtocolPrivacyActivity.class.getName(), next.getComponent().getClassName());
    }
}
