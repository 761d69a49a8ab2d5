/*
 * Drives the main screen under Robolectric with accounts stored through the Add presenter or the
 * user model. Each shown code is checked against otp(), an independent SM3 computation in this
 * class. The @Before hook pins the wall clock 12.345 s into a minute, so step() and the
 * seconds-left label start from fixed values, and idleFor moves both forward. Accounts are stored
 * before startMain is called. Tests that change the store afterwards cycle the controller before
 * they check the screen.
 */
package cn.com.brivotia.mobileotp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;
import cn.com.brivotia.mobileotp.ui.add.AddActivity;
import cn.com.brivotia.mobileotp.ui.add.AddPresenterImpl;
import cn.com.brivotia.mobileotp.ui.manage.ManageActivity;
import cn.com.brivotia.mobileotp.util.timer.SystemTimeSource;
import cn.com.brivotia.mobileotp.widget.CustomTitleBar;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

/**
 * Main screen: the current account's code digit by digit with the seconds
 * left, the minute change, 6/8 digits, copy, the account popup, no account, no default. Scan on
 * the main screen: an SM4-encrypted seed becomes the current account and its
 * code shows; duplicate, short and missing results say so. The app's clock (SystemTimeSource) is
 * instrumented so that it reads Robolectric's clock, which idleFor moves.
 */
@Config(instrumentedPackages = {"cn.com.brivotia.mobileotp.util.timer"})
public class MainActivityTest extends AppTestBase {

    // Sixteen-digit active code used as the seed of serial accounts; otp("0", CODE, ...) is the
    // code such an account should show.
    private static final String CODE = "1234567890123456";

    // Kept so that tests can drive the lifecycle (pause, stop, restart, resume) of the screen that
    // startMain built.
    private ActivityController<MainActivity> controller;

    private MainActivity startMain() {
        // setup() runs create, start and resume, so the screen has already read the stored
        // accounts and drawn a code when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** An account as the Add screen makes it, made the default. */
    private void serialAccount(String name, String activeCode) {
        AddPresenterImpl add = AddPresenterImpl.getInstance(app, null);
        // The four trailing "0" fields make a plain serial account, whose codes use "0" as the
        // message in otp(). Asserting the result stops a test from running on without its account.
        assertTrue(add.addUser(name, "123456", activeCode, "0", "0", "0", "0"));
        // saveEntry makes the named account the default, which is the one the main screen shows.
        add.saveEntry(name, "0", "0");
    }

    // The code is drawn as one TextView per digit under time_otp_area, so joining the children's
    // texts in order gives the whole code, e.g. six children for a 6-digit code.
    private static String shown(MainActivity main) {
        LinearLayout area = main.findViewById(R.id.time_otp_area);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < area.getChildCount(); i++) {
            code.append(((TextView) area.getChildAt(i)).getText());
        }
        return code.toString();
    }

    /** The app's clock: Robolectric's, set to 12.345 s into a minute before each test. */
    private static long now() {
        return new SystemTimeSource().now();
    }

    private static long step() {
        // Minute step: 1800000012345 / 60000 is 30000000 with remainder 12345, which is the 12.345
        // s offset into the minute.
        return now() / 60000L;
    }

    @Before
    public void setClock() {
        // At 12.345 s into the minute the label shows 60 - 12.345 = 47.655, cut to 47 seconds
        // left.
        SystemClock.setCurrentTimeMillis(1800000012345L);
    }

    /** GM/T 0021 with SM3, the key being SM3(message || seed), computed here with BouncyCastle. */
    private static String otp(String message, String seed, long step, int digits) {
        // The inner SM3 over message then seed gives the 32-byte key; the outer SM3 hashes that
        // key followed by the step as 8 big-endian bytes.
        byte[] hash = sm3(sm3(message.getBytes(), seed.getBytes()), ByteBuffer.allocate(8).putLong(step).array());
        int sum = 0;
        // Adds the eight big-endian 32-bit words of the hash; int addition wraps, so sum is the
        // total modulo 2^32 read as a signed int.
        for (int i = 0; i < 32; i += 4) {
            sum += ByteBuffer.wrap(hash, i, 4).getInt();
        }
        // Masking with 0xffffffffL reads the wrapped sum as unsigned before reducing it by 10^6 or
        // 10^8, and %0Nd pads with leading zeros, so 4321 shows as 004321.
        return String.format("%0" + digits + "d", (sum & 0xffffffffL) % (long) Math.pow(10, digits));
    }

    // Feeds each part in turn into one digest, so sm3(a, b) is the hash of a followed by b.
    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** SM4-ECB with PKCS7 padding under the first 16 bytes of HMAC-SM3(randomNumber, LOCAL_KEY). */
    private String encryptSeed(String randomNumber, String plain) throws Exception {
        byte[] localKey;
        try (InputStream in = app.getAssets().open("LOCAL_KEY.pem")) {
            // All whitespace is removed from the asset's text before Base64 decoding, so line
            // breaks in the file never reach the decoder.
            localKey = Base64.getDecoder().decode(new String(in.readAllBytes()).replaceAll("\\s", ""));
        }
        HMac mac = new HMac(new SM3Digest());
        // HMAC-SM3 is keyed by the random number over the local key bytes; its 32-byte output is
        // cut to 16 bytes below because SM4 takes a 128-bit key.
        mac.init(new KeyParameter(randomNumber.getBytes()));
        mac.update(localKey, 0, localKey.length);
        byte[] key = new byte[32];
        mac.doFinal(key, 0);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key, 0, 16));
        byte[] data = plain.getBytes();
        // PKCS7 always adds at least one pad byte. The 10-byte "msg|seed42" gets six bytes of
        // value 6, and a 16-byte input gets a whole extra block of 16s.
        int pad = 16 - data.length % 16;
        byte[] block = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(block, data.length, block.length, (byte) pad);
        // ECB: each 16-byte block is encrypted on its own, in place in the same array.
        for (int off = 0; off < block.length; off += 16) {
            sm4.processBlock(block, off, block, off);
        }
        return Base64.getEncoder().encodeToString(block);
    }

    @Test
    public void serialAccountShowsItsCodeDigitByDigitWithSecondsLeft() {
        serialAccount("alice", CODE);
        MainActivity main = startMain();

        String code = shown(main);
        // One view per digit, six before any digit switch.
        assertEquals(6, ((LinearLayout) main.findViewById(R.id.time_otp_area)).getChildCount());
        // The app's own generator and the independent otp() must agree for the same step.
        assertEquals(OtpManager.getInstance(app, null).generateOtp(step(), null), code);
        assertEquals(otp("0", CODE, step(), 6), code);
        assertEquals("47" + app.getString(R.string.second),
                ((TextView) main.findViewById(R.id.tv_timeleft)).getText().toString());
    }

    @Test
    public void codeChangesWithTheMinute() {
        serialAccount("alice", CODE);
        MainActivity main = startMain();
        String before = shown(main);
        long step = step();

        // 60000 - 12345 + 500 = 48155 ms lands 0.5 s into the next minute, so the step moves by
        // one and the label shows 60 - 0.5 cut to 59.
        idleFor(60000L - now() % 60000L + 500L);

        assertEquals(step + 1, step());
        assertNotEquals(before, shown(main));
        assertEquals(otp("0", CODE, step + 1, 6), shown(main));
        assertEquals("59" + app.getString(R.string.second),
                ((TextView) main.findViewById(R.id.tv_timeleft)).getText().toString());
    }

    @Test
    public void changeDigitSwitchesBetweenSixAndEight() {
        serialAccount("alice", CODE);
        MainActivity main = startMain();

        // Each press toggles the code length, so the second press returns to 6 digits.
        click(main, R.id.btn_change_digit);
        assertEquals(otp("0", CODE, step(), 8), shown(main));

        click(main, R.id.btn_change_digit);
        assertEquals(otp("0", CODE, step(), 6), shown(main));
    }

    @Test
    public void copyPutsTheShownCodeOnTheClipboardWithTheTimeCorrection() {
        // A 3-minute correction moves the generated step forward by 3, as the next assert checks;
        // commit() writes the setting before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeCorrectionMinutes", 3).commit();
        serialAccount("alice", CODE);
        MainActivity main = startMain();
        assertEquals(otp("0", CODE, step() + 3, 6), shown(main));

        click(main, R.id.btn_copy_passwd);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the corrected code on screen, not the code for the
        // uncorrected step.
        assertEquals(shown(main), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_succeed), latestToast());
    }

    @Test
    public void pickingAnotherAccountInThePopupMakesItCurrent() {
        serialAccount("alice", CODE);
        // bob is added but not made default, so alice stays current until the popup pick.
        AddPresenterImpl.getInstance(app, null).addUser("bob", "654321", "6543210987654321", "0", "0", "0", "0");
        MainActivity main = startMain();

        ((CustomTitleBar) main.findViewById(R.id.main_activity_title)).getTextTitleLltView().performClick();
        // Tapping the title's text opens a popup whose content view is the account list.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed; bob's position is found by his name.
        int bob = list.getAdapter().getItem(0).equals("bob") ? 0 : 1;
        list.performItemClick(null, bob, bob);
        // Lets posted work from the item click run before the store and screen are checked.
        idle();

        assertEquals("bob", UserModel.getInstance(app).getCurrent().getRealName());
        assertEquals(otp("0", "6543210987654321", step(), 6), shown(main));
    }

    @Test
    public void noAccountOpensTheAddScreen() {
        MainActivity main = startMain();

        // With an empty store the screen starts the Add screen and leaves the all-zero
        // placeholder.
        assertEquals(AddActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("000000", shown(main));
    }

    @Test
    public void accountsWithoutDefaultShowTheDialogWhoseSettingsOpenManage() {
        UserModel users = UserModel.getInstance(app);
        // Added straight through the user model with the default flag false, so neither account is
        // default.
        users.add(new UserInfo(-1, "1", "alice", CODE, "0", "0", "0", "0", false));
        users.add(new UserInfo(-1, "2", "bob", CODE, "0", "0", "0", "0", false));
        startMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = nextStarted();
        // The intent is resolved by its action rather than a class, so the test checks both the
        // action string and that it resolves to ManageActivity.
        assertEquals("cn.com.brivotia.mobileotp.user.SET_DEFAULT", next.getAction());
        assertEquals(ManageActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void leavingStopsTheCountdownAndComingBackStartsIt() {
        serialAccount("alice", CODE);
        MainActivity main = startMain();
        TextView left = main.findViewById(R.id.tv_timeleft);

        // While stopped the countdown does not tick: after 5 s the label still reads 47.
        controller.pause().stop();
        idleFor(5000);
        assertEquals("47" + app.getString(R.string.second), left.getText().toString());
        // After restart and resume the label follows the clock again: 12.345 + 5 + 1 = 18.345 s
        // into the minute leaves 41.
        controller.restart().resume();
        idleFor(1000);
        assertEquals("41" + app.getString(R.string.second), left.getText().toString());
    }

    /** An account whose seed came encrypted (from the Add screen's scan) shows its code. */
    @Test
    public void encryptedSeedShowsItsCodeAndOneThatDoesNotDecryptZeros() throws Exception {
        AddPresenterImpl add = AddPresenterImpl.getInstance(app, null);
        // With user tag "1" and random number rand9 the seed is stored encrypted. The code shown
        // proves that it decrypts to "msg|seed42" and splits at the bar into message and seed.
        // carol, added first, is shown without saveEntry.
        add.addUser("carol", "0", "0", "prod", "rand9", encryptSeed("rand9", "msg|seed42"), "1");
        // dave's seed is not ciphertext made by encryptSeed, so it does not decrypt.
        add.addUser("dave", "0", "0", "prod", "rand9", "HarmonyOS", "1");
        MainActivity main = startMain();
        assertEquals(otp("msg", "seed42", step(), 6), shown(main));

        add.saveEntry("dave", "prod", "1");
        // Cycling the lifecycle makes the screen read dave as current; a seed that does not
        // decrypt shows the all-zero placeholder.
        controller.pause().stop().restart().resume();
        assertEquals("000000", shown(main));
    }

    @Test
    public void scanAddsTheAccountMakesItCurrentAndShowsItsCode() throws Exception {
        serialAccount("alice", CODE);
        MainActivity main = startMain();

        // The scanned text has four bar-separated fields, read as serial, active code, name and
        // product, as the asserts below show.
        scan(main, R.id.title_bar_features_img, "SN7|6543210987654321|carol|prod");
        // pause/resume makes the screen read the new current account.
        controller.pause().resume();

        UserInfo current = UserModel.getInstance(app).getCurrent();
        assertEquals("SN7", current.getSerialNumber());
        assertEquals("6543210987654321", current.getActiveCode());
        assertEquals("carol", current.getRealName());
        assertEquals("prod", current.getProductName());
        assertEquals(2, UserModel.getInstance(app).count());
        assertEquals(otp("0", "6543210987654321", step(), 6), shown(main));
    }

    @Test
    public void scanSaysDuplicateBadDataAndFailure() throws Exception {
        serialAccount("alice", CODE);
        MainActivity main = startMain();
        String qr = "SN7|6543210987654321|carol|prod";
        scan(main, R.id.title_bar_features_img, qr);

        // The same text again is refused as a duplicate, three fields are bad data, and a null
        // result is a failed scan; none of these adds an account, so the count stays 2.
        scan(main, R.id.title_bar_features_img, qr);
        assertEquals(app.getString(R.string.duplicate_userName), latestToast());
        scan(main, R.id.title_bar_features_img, "SN8|6543210987654321|carol");
        assertEquals(app.getString(R.string.error_qr_data), latestToast());
        scan(main, R.id.title_bar_features_img, null);
        assertEquals(app.getString(R.string.scan_failed), latestToast());
        assertEquals(2, UserModel.getInstance(app).count());
    }
}
