/*
 * Tests the account-management screen and its manager against two accounts stored through the Add
 * presenter. The list is an ExpandableListView: each group row carries a name and a default mark,
 * and its child view holds the details and buttons. row() finds a group row among the laid-out
 * children, and expand() opens it by clicking that row. Changes made from the screen are reloaded
 * on a background thread, so tests that expect a changed list poll with await() rather than idle
 * once. The last test calls the manager directly and counts change signals through a content
 * observer.
 */
package cn.com.brivotia.mobileotp.ui.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.AppTestBase;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.SyncSignal;
import cn.com.brivotia.mobileotp.model.impl.UserModel;
import cn.com.brivotia.mobileotp.ui.add.AddActivity;
import cn.com.brivotia.mobileotp.ui.add.AddPresenterImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Job 12 (account management): the list with the default marked, a user's details and copy,
 * set default, edit mode with delete, add; the SET_DEFAULT result; the manager's default move,
 * delete and change signal.
 */
public class ManageActivityTest extends AppTestBase {

    /**
     * Action that opens the screen to pick a default and report through its result whether the
     * default changed.
     */
    private static final String SET_DEFAULT = "cn.com.brivotia.mobileotp.user.SET_DEFAULT";

    /** 甲 (the first, so the default) and 乙, as the Add screen stores them. */
    private void addUsers() {
        AddPresenterImpl presenter = AddPresenterImpl.getInstance(app, null);
        presenter.addUser("甲", "111111", "1111222233334444", "0", "0", "0", "0");
        // 乙 is added second and is not made default.
        presenter.addUser("乙", "222222", "5555666677778888", "0", "0", "0", "0");
    }

    private ActivityController<ManageActivity> open(String action) {
        return Robolectric.buildActivity(ManageActivity.class, new Intent(action)).setup();
    }

    /** The group row showing the name, or null. */
    private static View row(Activity screen, String name) {
        ExpandableListView list = screen.findViewById(R.id.user_list);
        // Only views currently laid out are searched. A group row is told from a detail row by
        // having iv_isdefault, and a missing or scrolled-off name gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView text = v.findViewById(R.id.tv_real_name);
            if (v.findViewById(R.id.iv_isdefault) != null && name.equals(text.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static boolean marked(Activity screen, String name) {
        return row(screen, name).findViewById(R.id.iv_isdefault).getVisibility() == View.VISIBLE;
    }

    /** Expands the user's group as a tap on its row does. */
    private static void expand(Activity screen, String name) {
        ExpandableListView list = screen.findViewById(R.id.user_list);
        // The position passed is the row's index among the laid-out children, which matches its
        // list position only while the list is not scrolled.
        list.performItemClick(row(screen, name), list.indexOfChild(row(screen, name)), 0);
        // A short idle lets the expand and the layout of the detail row finish.
        idleFor(100);
    }

    /** The loader reloads on a background thread: idle until the screen shows the change. */
    private static void await(BooleanSupplier shown) throws InterruptedException {
        // Up to 100 rounds. Each one sleeps 20 ms of real time for the background load, then idles
        // the main looper 20 ms so the posted result reaches the views, about 2 s in all.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(20);
        }
        // Fails the test if the change never shows.
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void listShowsDefaultDetailsCopyAndAdd() {
        addUsers();
        ManageActivity screen = open(null).get();
        idleFor(100);
        assertTrue(marked(screen, "甲"));
        assertFalse(marked(screen, "乙"));

        expand(screen, "乙");
        TextView serial = screen.findViewById(R.id.tv_serial_no);
        // The expanded user's details carry Chinese labels and show 乙's serial.
        assertEquals("序列号：222222", serial.getText().toString());
        click(screen, R.id.bt_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copy puts name, serial and active code on the clipboard, each labelled and each ending
        // with CRLF.
        assertEquals("用户名：乙\r\n序列号：222222\r\n激活码：5555666677778888\r\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(screen, R.id.rl_add);
        assertEquals(AddActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aReusedDetailViewShowsNoSerialForAUserWithout() {
        AddPresenterImpl presenter = AddPresenterImpl.getInstance(app, null);
        presenter.addUser("甲", "111111", "1111222233334444", "0", "0", "0", "0");
        // 丙 has "0" as serial and active code, which the screen treats as having none.
        presenter.addUser("丙", "0", "0", "0", "0", "0", "0");
        ManageActivity screen = open(null).get();
        idleFor(100);
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.user_list))
                .getExpandableListAdapter();

        // Group 0's detail view is built fresh, then passed back as the convert view for group 1.
        // This checks that 甲's visible fields are hidden again for 丙.
        View detail = adapter.getChildView(0, 0, true, null, null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bt_copy).getVisibility());
        detail = adapter.getChildView(1, 0, true, detail, null);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_serial_no).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_active_code).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bt_copy).getVisibility());
    }

    @Test
    public void setDefaultMovesMarkAndReportsChange() throws Exception {
        addUsers();
        // Opening with SET_DEFAULT and going back without a change gives RESULT_CANCELED; this
        // instance is destroyed before the second one opens.
        ActivityController<ManageActivity> unchanged = open(SET_DEFAULT);
        unchanged.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.get()).getResultCode());
        unchanged.pause().stop().destroy();

        ManageActivity screen = open(SET_DEFAULT).get();
        idleFor(100);
        expand(screen, "乙");
        click(screen, R.id.bt_set_default);
        // Setting the default reloads the list on the background thread, so the mark is polled
        // until it moves.
        await(() -> marked(screen, "乙") && !marked(screen, "甲"));
        assertEquals("乙", UserModel.getInstance(app).getCurrent().getRealName());
        screen.onBackPressed();
        // After a default change, going back returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void editModeDeletesOnlyNonDefaultAfterConfirm() throws Exception {
        addUsers();
        ManageActivity screen = open(null).get();
        idleFor(100);
        TextView edit = screen.getSupportActionBar().getCustomView()
                .findViewById(R.id.action_right_text);
        // The right-hand action-bar text toggles edit mode.
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        idle();
        View deleteDefault = row(screen, "甲").findViewById(R.id.ib_delete);
        // Edit mode shows delete buttons on every row, the default's included; the refusal comes
        // only on the tap.
        assertEquals(View.VISIBLE, deleteDefault.getVisibility());

        deleteDefault.performClick();
        assertEquals(screen.getString(R.string.cannot_delete_default_user), latestToast());
        row(screen, "乙").findViewById(R.id.ib_delete).performClick();
        // Deleting a non-default user asks first; only the positive button deletes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> row(screen, "乙") == null && row(screen, "甲") != null);
        assertEquals(1, UserModel.getInstance(app).count());
    }

    @Test
    public void managerMovesDefaultDeletesAndSignals() {
        addUsers();
        // A one-element array lets the anonymous observer count. With a null handler onChange runs
        // on the notifying thread, so the count is current as soon as the manager call returns.
        int[] signals = {0};
        app.getContentResolver().registerContentObserver(SyncSignal.SYNC_SIGNAL_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        signals[0]++;
                    }
                });
        UserManager manager = UserManagerImpl.getInstance(app, null);
        // Nothing has changed yet, so the flag starts false.
        assertFalse(manager.isDefaultChanged());
        manager.setDefaultUser("乙", "0", "0");
        assertTrue(manager.isDefaultChanged());
        assertEquals("乙", UserModel.getInstance(app).getCurrent().getRealName());
        // At least one signal for the default move; the delete below must send exactly one.
        assertTrue(signals[0] > 0);

        signals[0] = 0;
        manager.deleteUser("甲", "0", "0");
        List<Map<String, String>> left = manager.toUserMaps(null);
        assertEquals(1, left.size());
        assertEquals("乙", left.get(0).get("realName"));
        // 乙 stays default after 甲 is removed, reported as "1" in its map.
        assertEquals("1", left.get(0).get("isDefault"));
        assertEquals(1, signals[0]);
    }
}
