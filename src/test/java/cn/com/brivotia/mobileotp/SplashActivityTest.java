/*
 * Drives the splash's permission flow, with consent already stored by consented. launch builds a
 * new splash, runs one second of looper time and returns the permission request made, or null.
 * answer feeds a result back under request code 1. refuse sets what the package manager reports,
 * answers with storage denied, and returns the dialog shown. The tests then read the next screen
 * and its request code.
 */
package cn.com.brivotia.mobileotp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.fingerLogin.FingerLoginActivity;
import cn.com.brivotia.mobileotp.ui.setpwd.SetPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job 2, splash: after the fade-in, missing permissions are requested; granted goes on to the
 * password or login screen, refused shows the retry or the go-to-settings dialog.
 */
public class SplashActivityTest extends AppTestBase {

    /**
     * Index 0 is camera and index 1 is storage, the same order as the result array that answer
     * builds and the request the splash is expected to send.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SplashActivity splash;

    @Before
    public void consented() {
        store.put("isOpenPrivacyPolicyDescription", false);
    }

    /** Launches the splash and lets the fade-in end; returns what it asked for. */
    private ShadowActivity.PermissionsRequest launch() {
        // Each call overwrites the field, so answer and refuse act on the splash launched most
        // recently.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1000);
        return shadowOf(splash).getLastRequestedPermission();
    }

    private void answer(int camera, int storage) {
        splash.onRequestPermissionsResult(1, PERMISSIONS, new int[] {camera, storage});
        idle();
    }

    /** Storage refused, camera as given; as on a device, a granted one has no rationale. */
    private AlertDialog refuse(boolean rationale, int camera) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(PERMISSIONS[1], rationale);
        if (camera == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(PERMISSIONS[0]);
        } else {
            // Both refused permissions get the same rationale value, so in the go-to-settings case
            // neither one offers a rationale.
            pm.setShouldShowRequestPermissionRationale(PERMISSIONS[0], rationale);
        }
        answer(camera, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String button(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
    }

    @Test
    public void missingPermissionsAreRequestedAndGrantedGoesOn() {
        // Camera is already granted, yet the asserted request lists both permissions, so the
        // splash asks for the whole set.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = launch();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        grantPermissions();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SetPwdActivity.class.getName(), next.intent.getComponent().getClassName());
        // Request code 2 is used both for the password screen here and for app settings in the
        // last test.
        assertEquals(2, next.requestCode);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void goToLoginPicksSetPasswordFingerOrGesture() {
        grantPermissions();
        // With both permissions held no request is made; with no password stored, the next screen
        // is SetPwdActivity.
        assertEquals(null, launch());
        assertEquals(SetPwdActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Each later launch builds a new splash over the same store: a password with finger_open
        // true picks finger login, and finger_open false picks gesture login.
        store.put("passWord", "1235");
        store.put("finger_open", true);
        launch();
        assertEquals(FingerLoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        store.put("finger_open", false);
        launch();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedWithRationaleShowsRetryThatAsksAgain() {
        ShadowActivity.PermissionsRequest first = launch();
        AlertDialog dialog = refuse(true, PackageManager.PERMISSION_GRANTED);
        assertEquals(app.getString(R.string.retry), button(dialog));

        // Pressing Retry closes the dialog and sends a new request object for both permissions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(PERMISSIONS, again.requestedPermissions);
    }

    @Test
    public void refusedForGoodOpensAppSettingsAndReturnGoesOn() {
        store.put("passWord", "1235");
        launch();
        AlertDialog dialog = refuse(false, PackageManager.PERMISSION_DENIED);
        // With no rationale the button reads Settings, and pressing it opens this package's
        // details page under request code 2.
        assertEquals(app.getString(R.string.settings), button(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.intent.getData());
        assertEquals(2, settings.requestCode);

        // Returning from settings with RESULT_CANCELED and no data still moves on; with a password
        // stored, the next screen is login.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
