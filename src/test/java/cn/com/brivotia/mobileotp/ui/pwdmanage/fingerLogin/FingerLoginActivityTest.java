/*
 * Runs FingerLoginActivity under Robolectric against a shadowed fingerprint manager and checks
 * which screen it opens next. Before each test, it installs the in-memory AndroidKeyStoreProvider,
 * reports fingerprint hardware with two enrolled fingers and a secure keyguard, and seeds the
 * store with fingerprint login on and the ids "1,0". After each test, it removes the provider
 * again. Each test opens the activity, feeds it a success or a failure through the shadow (or
 * changes the enrolled set first), then reads the next started activity, the status text, the
 * toast or the finishing flag.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.fingerLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

/**
 * Job 5 (fingerprint login): a recognised finger opens the main screen, a failed one says so,
 * changed fingerprints fall back to the gesture, and the link goes to the gesture login.
 */
public class FingerLoginActivityTest extends AppTestBase {

    private ShadowFingerprintManager fingerprints;

    @Before
    public void enrolTwoFingers() {
        // Added before any activity is built, so that a KeyStore or KeyGenerator requested by the
        // name AndroidKeyStore resolves to the in-memory provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(2);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        store.put("finger_open", true);
        // These ids go with the two enrolled fingers. The changed-fingerprint test enrols three
        // instead, so that they no longer match.
        store.put("finger_ids", "1,0");
    }

    @After
    public void removeKeyStore() {
        // Security is shared across the whole JVM, and addProvider refuses a second provider with
        // the same name. Removing it by name lets the next test install a fresh instance with an
        // empty key map.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    private FingerLoginActivity open() {
        return Robolectric.buildActivity(FingerLoginActivity.class).setup().get();
    }

    private String startedClass() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void recognisedFingerOpensMain() {
        FingerLoginActivity finger = open();
        // The shadow delivers the result to whatever authentication the activity started during
        // setup, so open() must come first.
        fingerprints.authenticationSucceeds();
        idle();
        assertEquals(MainActivity.class.getName(), startedClass());
        assertTrue(finger.isFinishing());
    }

    @Test
    public void failedFingerSaysSoAndLinkGoesToGesture() {
        FingerLoginActivity finger = open();
        fingerprints.authenticationFails();
        idle();
        TextView status = finger.findViewById(R.id.finger_login_status);
        assertEquals(finger.getString(R.string.finger_login_failed), status.getText().toString());
        // A failed finger leaves the screen open, so the user can try again or take the gesture
        // link.
        assertFalse(finger.isFinishing());

        click(finger, R.id.finger_login_switch_gesture);
        assertEquals(LoginActivity.class.getName(), startedClass());
        assertTrue(finger.isFinishing());
    }

    @Test
    public void changedFingerprintsSwitchItOffAndFallBackToGesture() {
        // With three enrolled fingers and the two seeded ids, merely opening the activity must
        // turn fingerprint login off, toast and go to the gesture login, with no authentication
        // attempt.
        fingerprints.setDefaultFingerprints(3);
        FingerLoginActivity finger = open();
        // The default passed is true, so the assertion fails both when the flag is still on and
        // when the key is missing.
        assertEquals(false, store.get("finger_open", true));
        assertEquals(finger.getString(R.string.finger_login_changed), latestToast());
        assertEquals(LoginActivity.class.getName(), startedClass());
        assertTrue(finger.isFinishing());
    }
}
