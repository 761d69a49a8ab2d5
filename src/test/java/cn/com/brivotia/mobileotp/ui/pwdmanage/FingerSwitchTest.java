/*
 * Checks the fingerprint switch of password management against Robolectric's fingerprint shadow,
 * reading the outcome from the shared store and from the switch image's ON/OFF tag.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage;

import static org.junit.Assert.assertEquals;

import android.hardware.fingerprint.FingerprintManager;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Job 13, switching fingerprint login on and off in password management, only with enrolled
 * fingerprints.
 */
public class FingerSwitchTest extends AppTestBase {

    private ShadowFingerprintManager fingerprints;

    @Before
    public void detectHardware() {
        // The shadow is taken before each test so tests can set enrolled fingerprints; hardware is
        // reported present, so only enrollment decides the outcome.
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
    }

    @Test
    public void switchTurnsFingerLoginOnAndOff() {
        // Two enrolled fingerprints, whose ids the switch saves as "0,1".
        fingerprints.setDefaultFingerprints(2);
        PwdManageActivity manage = Robolectric.buildActivity(PwdManageActivity.class).setup().get();
        click(manage, R.id.finger_pwd_img);
        assertEquals(true, store.get("finger_open", false));
        assertEquals("0,1", store.get("finger_ids", ""));
        assertEquals("ON", manage.findViewById(R.id.finger_pwd_img).getTag());

        click(manage, R.id.finger_pwd_img);
        assertEquals(false, store.get("finger_open", true));
        assertEquals("OFF", manage.findViewById(R.id.finger_pwd_img).getTag());
    }

    @Test
    public void withoutEnrolledFingerprintsItIsRefused() {
        // A stored on-state is cleared when the screen opens with nothing enrolled, before any
        // tap.
        store.put("finger_open", true);
        PwdManageActivity manage = Robolectric.buildActivity(PwdManageActivity.class).setup().get();
        assertEquals(false, store.get("finger_open", true));
        click(manage, R.id.finger_pwd_img);
        assertEquals(manage.getString(R.string.no_available_system_fingerprints), latestToast());
        // The tap is refused with a toast, and the switch stays off.
        assertEquals(false, store.get("finger_open", true));
        assertEquals("OFF", manage.findViewById(R.id.finger_pwd_img).getTag());
    }
}
