/*
 * Shows every stored user as an expandable list. Each group row shows the user's name and a
 * default marker, and its single child row shows the serial number, the active code, and the copy
 * and set-default buttons. onCreate fills the list at once from userManager.toUserMaps(null), then
 * UserCursorLoader queries again in the background and reloads when its cursor is notified, and
 * onLoadFinished swaps in new maps. An edit action mode, started from the action bar text or a
 * long press, reveals the delete buttons; the actionMode field doubles as the edit-mode flag that
 * getGroupView reads. When the screen is launched with the SET_DEFAULT action, pressing back
 * reports RESULT_OK only if the default user changed.
 */
package cn.com.brivotia.mobileotp.ui.manage;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.SyncSignal;
import cn.com.brivotia.mobileotp.ui.add.AddActivity;
import cn.com.brivotia.mobileotp.util.UiMessages;

import java.util.List;
import java.util.Map;

/**
 * 用来展示所有用户信息列表的界面.
 */
public class ManageActivity extends BaseActivity implements ManageView {

    /**
     * Request code for AddActivity. onActivityResult only logs the outcome for it; nothing in this
     * class reloads the list in response to that result.
     */
    private static final int REQUEST_CODE_ADD_USER = 100;

    /**
     * Stays null when there is no support action bar, because only setupActionBar assigns it;
     * onCreate checks for null before using it.
     */
    protected TextView rightActionText;
    /**
     * Non-null only while edit mode is active. It is set by the edit text click or a long press
     * and cleared in onDestroyActionMode; getGroupView reads it so that rows bound later get the
     * right delete-button visibility.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;

    /**
     * True when the launching intent's action is SET_DEFAULT. It switches onBackPressed to report
     * whether the default user changed.
     */
    private boolean setDefaultMode;
    private ScrollView scrollContainer;
    private ExpandableListView userList;
    private UserListAdapter userAdapter;
    /**
     * Each index is one group position, which the adapter reads directly. The loader replaces the
     * whole list instead of editing it, and notifyDataSetChanged must follow every replacement.
     */
    private List<Map<String, String>> users;
    protected RelativeLayout backButtonLayout;
    /**
     * Process-wide singleton that keeps the current user from when it was built; onDestroy calls
     * destroy so the next screen gets a fresh one.
     */
    private UserManager userManager;

    /**
     * Reaches only the row views currently attached to the list, so off-screen rows are set later
     * in getGroupView from actionMode. Rows with no R.id.ib_delete view are skipped by the null
     * check.
     */
    private void setDeleteButtonsVisible(ListView listView, boolean visible) {
        for (int i = 0; i < listView.getChildCount(); i += 1) {
            ImageButton deleteButton = listView.getChildAt(i).findViewById(R.id.ib_delete);
            if (null != deleteButton) {
                if (visible) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Replaces the action bar content with a custom view holding the title, the right-hand text
     * and a back area. If getSupportActionBar returns null, none of the fields are set.
     */
    private void setupActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.view_action_bar);
            TextView actionTitle = actionBar.getCustomView().findViewById(R.id.action_title);
            actionTitle.setText(title);
            rightActionText = actionBar.getCustomView().findViewById(R.id.action_right_text);
            backButtonLayout = actionBar.getCustomView().findViewById(R.id.action_back_rlt);
            // Calls finish() directly and skips onBackPressed, so in set-default mode this path
            // never sets RESULT_OK even when the default changed.
            backButtonLayout.setOnClickListener(v -> {
                finish();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 添加新用户之后处理
            case REQUEST_CODE_ADD_USER:
                if (Activity.RESULT_OK == resultCode) {
                    Log.d("TAG", "添加了一个新用户");
                } else {
                    Log.d("TAG", "没有添加新用户");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In set-default mode the result is set to RESULT_OK only when the manager's current user
        // key differs from the key it stored when it was built; otherwise the activity finishes
        // with the default result.
        if (setDefaultMode) {
            if (userManager.isDefaultChanged()) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage);
        // 设置标题栏
        setupActionBar(getString(R.string.account_manage));
        if (null != rightActionText) {
            rightActionText.setVisibility(View.VISIBLE);
            rightActionText.setText(R.string.edit);
            rightActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guard against starting edit mode twice. actionMode goes back to null only in
                    // ActionModeCallback.onDestroyActionMode(mode).
                    if (null == actionMode) {
                        actionMode = startSupportActionMode(actionModeCallback);
                    }
                }
            });
        }

        // Comparing from the literal side makes an intent with no action give false instead of
        // throwing.
        setDefaultMode = "cn.com.brivotia.mobileotp.user.SET_DEFAULT".equals(getIntent().getAction());
        // The edit-text listener above reads actionModeCallback only when clicked, which can
        // happen only after onCreate returns, so assigning it here is in time.
        actionModeCallback = new ActionModeCallback();
        // Returns the existing instance whatever the arguments. Its stored current user is
        // compared in onBackPressed, which is why onDestroy must destroy it.
        userManager = UserManagerImpl.getInstance(this, this);

        // 初始化layout以及一些界面元素
        scrollContainer = findViewById(R.id.container);
        // Posted so the scroll to the top runs after the first layout pass, when the content has a
        // size to scroll.
        scrollContainer.post(new Runnable() {
            @Override
            public void run() {
                scrollContainer.scrollTo(0, 0);
            }
        });
        userList = findViewById(R.id.user_list);

        // 初始化用户信息列表显示
        users = userManager.toUserMaps(null);
        userAdapter = new UserListAdapter();
        userList.setAdapter(userAdapter);
        // A long press enters edit mode in the same way as the edit text.
        userList.setOnItemLongClickListener(new ItemLongClickListener());
        // Collapses the other groups so that only one user's details are open at a time.
        userList.setOnGroupExpandListener(new GroupExpandListener());

        // 添加用户按钮响应事件监听
        findViewById(R.id.rl_add).setOnClickListener(new AddUserClickListener());

        // 加载异步数据加载器
        getSupportLoaderManager().initLoader(0, null, new UserLoaderCallbacks());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's static instance so the next ManageActivity builds a new one with a
        // fresh current-user snapshot.
        userManager.destroy();
    }

    /**
     * Loader id 0 runs UserCursorLoader. Results pass through toUserMaps, which copies each row
     * into string maps, so users keeps no reference to the cursor and onLoaderReset has nothing to
     * release.
     */
    private final class UserLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new UserCursorLoader(ManageActivity.this, userManager);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // 更新用户信息列表
            users = userManager.toUserMaps(data);
            // Rebinds the visible rows; getGroupView reapplies delete-button visibility from
            // actionMode for each one.
            userAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * ListView中每一项的长按事件，使其能够进入编辑模式，展开删除按钮.
     */
    private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false while edit mode is already on leaves the long press unconsumed and
            // starts no second action mode.
            if (null != actionMode) {
                return false;
            }
            actionMode = startSupportActionMode(actionModeCallback);
            return true;
        }
    }

    /**
     * Controls edit mode: creating it inflates the finish menu and shows the delete buttons, and
     * destroying it hides them and clears actionMode.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_user_action_mode, menu);
            setDeleteButtonsVisible(userList, true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the action mode the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_finish:
                    // Finishing leads to onDestroyActionMode, which hides the delete buttons and
                    // resets actionMode.
                    actionMode.finish();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the edit text or a long press start edit mode again, and
            // makes getGroupView hide delete buttons on newly bound rows.
            if (null != actionMode) {
                actionMode = null;
            }
            setDeleteButtonsVisible(userList, false);
        }
    }

    private final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
        @Override
        public void onGroupExpand(int groupPosition) {
            // Example: with 3 groups, expanding group 1 collapses groups 0 and 2, leaving one
            // group open.
            for (int i = 0; i < userAdapter.getGroupCount(); i += 1) {
                if (groupPosition != i) {
                    userList.collapseGroup(i);
                }
            }
        }
    }

    private final class AddUserClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_add:
                    Intent intent = new Intent(ManageActivity.this, AddActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_ADD_USER);
                    break;
            }
        }
    }

    /**
     * Each group is one entry of users, with exactly one child: the detail view. getChild ignores
     * childPosition and returns the same map as getGroup.
     */
    private final class UserListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return users.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reused views keep their visibilities and listeners from the last bind. This method
            // therefore sets each visibility in both branches and sets new listeners every time.
            View childView = convertView;

            if (null == childView) {
                LayoutInflater layoutInflater = getLayoutInflater();
                childView = layoutInflater.inflate(
                        R.layout.view_user_detail, null
                );
            }
            TextView tvRealName = childView.findViewById(R.id.tv_real_name);
            TextView tvSerialNo = childView.findViewById(R.id.tv_serial_no);
            TextView tvActiveCode = childView.findViewById(R.id.tv_active_code);
            Button btCopy = childView.findViewById(R.id.bt_copy);

            Button btSetDefault = childView.findViewById(R.id.bt_set_default);

            // These values come from toUserMaps and may be null for null columns. isDefault is
            // always "0" or "1" there.
            String realName = users.get(groupPosition).get("realName");
            String serialNumber = users.get(groupPosition).get("serialNumber");
            String activeCode = users.get(groupPosition).get("activeCode");
            String productName = users.get(groupPosition).get("productName");
            String userSeed = users.get(groupPosition).get("userSeed");
            String userTag = users.get(groupPosition).get("userTag");

            // 判断当前用户是否为默认用户，若为默认用户，不显示“设置默认用户” button。

            String isDefault = users.get(groupPosition).get("isDefault");
            // The default user has no set-default button; other users show it again when the view
            // is reused.
            if (isDefault.equals("1")) {
                btSetDefault.setVisibility(View.GONE);
            } else {
                btSetDefault.setVisibility(View.VISIBLE);
            }

            tvRealName.setText(getString(R.string.userName_with_colon)
                    .concat(realName));
            // 如果用户种子存在，就不用显示序列号、激活码和复制按钮了
            if (!TextUtils.isEmpty(userSeed) && !userSeed.equals("0")) {
                // An empty value or "0" counts as absent. A seeded user hides the serial fields,
                // but the next block shows them again if serial number and active code are both
                // present, and hides them for any user without both.
                tvSerialNo.setVisibility(View.GONE);
                tvActiveCode.setVisibility(View.GONE);
                btCopy.setVisibility(View.GONE);
            }
            // 存在序列号并且存在激活码
            if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equals("0") &&
                    !TextUtils.isEmpty(activeCode) && !activeCode.equals("0")) {
                // Only this block decides the final visibility of the serial fields. They show
                // only when both serialNumber and activeCode are non-empty and not "0", whatever
                // userSeed holds.
                tvSerialNo.setVisibility(View.VISIBLE);
                tvActiveCode.setVisibility(View.VISIBLE);
                btCopy.setVisibility(View.VISIBLE);
                tvSerialNo.setText(getString(R.string.serialNo_with_colon)
                        .concat(serialNumber));
                tvActiveCode.setText(getString(R.string.activeCode_with_colon)
                        .concat(activeCode));
            } else {
                tvSerialNo.setVisibility(View.GONE);
                tvActiveCode.setVisibility(View.GONE);
                btCopy.setVisibility(View.GONE);
            }
            // The listener captures this bind's values, so the new listener set on each bind keeps
            // copies tied to the user now shown.
            btCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String alertInfo;

                    // With no real name nothing is copied, and only the incomplete-info message is
                    // shown.
                    if (TextUtils.isEmpty(realName)) {
                        alertInfo = getString(R.string.incomplete_userInfo_to_copy);
                    } else {
                        // 复制其他信息到剪贴板
                        ClipboardManager clipboardManager = (ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                        // 此用户是扫码生成的二维码
                        if (!TextUtils.isEmpty(userSeed) && !userSeed.equals("0")) {
                            // A seed takes priority over serial data. Example: seed "x9", serial
                            // "S1", code "A1" makes the button visible through the serial block,
                            // but the copy holds only the name and product name lines.
                            ClipData clipData =
                                    ClipData.newPlainText("userInfo",
                                            getString(R.string.userName_with_sweep_code)
                                                    + realName + "\r\n"
                                                    + getString(R.string.userName_with_product_name)
                                                    + productName + "\r\n");
                            clipboardManager.setPrimaryClip(clipData);
                            alertInfo = getString(R.string.copy_userInfo_to_clipboard_succeed);
                        }
                        // 此用户是序列号方式生成的二维码
                        else if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equals("0") &&
                                !TextUtils.isEmpty(activeCode) && !activeCode.equals("0")) {
                            // Serial-based users get three lines (name, serial number, active
                            // code), each ending in \r\n.
                            ClipData clipData =
                                    ClipData.newPlainText("userInfo",
                                            getString(R.string.userName_with_colon) + realName + "\r\n"
                                                    + getString(R.string.serialNo_with_colon) + serialNumber + "\r\n"
                                                    + getString(R.string.activeCode_with_colon) + activeCode + "\r\n");
                            clipboardManager.setPrimaryClip(clipData);
                            alertInfo = getString(R.string.copy_userInfo_to_clipboard_succeed);
                        } else {
                            alertInfo = getString(R.string.incomplete_userInfo_to_copy);
                        }
                    }
                    // 提示用户消息
                    UiMessages.showToast(ManageActivity.this, alertInfo);
                }
            });
            // Asks the manager to save this entry as the default. The list itself changes only
            // when the loader delivers new data.
            btSetDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 设置默认用户
                    userManager.setDefaultUser(realName, productName, userTag);
                }
            });
            return childView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // One detail child per user.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return users.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return users.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(
                final int position, boolean isExpanded, View convertView, ViewGroup parent) {
            // The same reuse rule as getChildView applies: the text, the default marker, the tag,
            // the listener and the delete visibility are all set on every bind.
            View view = convertView;
            if (null == view) {
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.view_user_item, null);
            }
            TextView realNameTextView = view.findViewById(R.id.tv_real_name);
            ImageView defaultImageView = view.findViewById(R.id.iv_isdefault);
            // Only the exact value "0" counts as no seed here. Example: seed "0" with name "N"
            // shows "N"; seed "x9" with product "P" shows "N - P".
            realNameTextView.setText(
                    users.get(position).get("userSeed").equals("0") ?
                            users.get(position).get("realName") : users.get(position).get("realName") +
                            " - " + users.get(position).get("productName")
            );
            // 设置是否是默认用户
            defaultImageView.setVisibility(
                    users.get(position).get("isDefault").equals("1") ?
                            View.VISIBLE : View.INVISIBLE);

            // 删除按钮
            ImageButton deleteButton = view.findViewById(R.id.ib_delete);
            // The position is stored on the button and read back at click time, so a reused row
            // deletes the user it is bound to now.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();

                    final String realName = users.get(position).get("realName");
                    final String productName = users.get(position).get("productName");
                    final String userTag = users.get(position).get("userTag");
                    String isDefault = users.get(position).get("isDefault");
                    // The default user cannot be deleted; a toast explains this and no dialog
                    // opens.
                    if (isDefault.equals("1")) {
                        UiMessages.showToast(ManageActivity.this,
                                getString(R.string.cannot_delete_default_user));
                        return;
                    }
                    // 弹出对话框确认删除
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ManageActivity.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getString(R.string.delete_user_part1)
                            + realName
                            + getString(R.string.delete_user_part2));
                    // On confirm, this position's group is collapsed first, so its expanded state
                    // is not left on the index the next user takes after the list reloads, and
                    // then the entry is deleted through the manager.
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 收起列表
                                    userList.collapseGroup(position);
                                    // 删除用户
                                    userManager.deleteUser(realName, productName, userTag);
                                }
                            });
                    // A null listener makes cancel just close the dialog.
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                }
            });
            // Applies edit-mode state to rows bound after the action mode started or ended, which
            // setDeleteButtonsVisible cannot reach.
            if (null != actionMode) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift when users are added or removed, so they are
            // not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected as list items; the buttons inside them still handle their
            // own clicks.
            return false;
        }

    }

    /**
     * Queries through the shared UserManager on the loader's background thread and reloads when
     * its cursor is notified of a change.
     */
    private static final class UserCursorLoader extends CursorLoader {
        private Loader<Cursor>.ForceLoadContentObserver observer;
        private UserManager userManager;

        UserCursorLoader(Context context, UserManager userManager) {
            super(context);
            this.userManager = userManager;
            this.observer = new ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = userManager.queryUsers();
            if (null != cursor) {
                // Ensure the cursor window is filled
                cursor.getCount();
                // A content change on the cursor makes the observer force a new load, which ends
                // in onLoadFinished.
                cursor.registerContentObserver(observer);
                // A notifyChange on SYNC_SIGNAL_URI reaches the cursor's observers and so triggers
                // that reload.
                cursor.setNotificationUri(getContext().getContentResolver(), SyncSignal.SYNC_SIGNAL_URI);
            }
            return cursor;
        }
    }
}
