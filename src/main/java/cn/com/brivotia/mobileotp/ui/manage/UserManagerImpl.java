/*
 * Backs the manage screen with one shared instance over the EntryDao from UserModel. It stores the
 * current user when built so that isDefaultChanged can compare keys later. toUserMaps turns cursor
 * rows into string maps keyed by column name, and it queries again when given a null or empty
 * cursor. destroy clears the static instance, so the next getInstance builds a new one with a new
 * current-user snapshot.
 */
package cn.com.brivotia.mobileotp.ui.manage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.com.brivotia.mobileotp.database.EntryDao;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户管理器实现类
 */
class UserManagerImpl implements UserManager {

    /**
     * Shared by every caller of getInstance until destroy sets it to null.
     */
    private static UserManagerImpl instance;

    private EntryDao userRepository;
    /**
     * The current user when the instance was built; isDefaultChanged compares against its key.
     */
    private UserInfo currentUser;

    private UserManagerImpl(Context context, ManageView manageView) {
        userRepository = UserModel.getInstance(context);
        currentUser = userRepository.getCurrent();
    }

    /**
     * Builds the instance only on the first call or after destroy; later arguments are ignored.
     */
    public static UserManagerImpl getInstance(Context context, ManageView manageView) {
        if (null == instance) {
            instance = new UserManagerImpl(context, manageView);
        }
        return instance;
    }

    @Override
    public Cursor queryUsers() {
        return userRepository.queryAll();
    }

    @Override
    public List<Map<String, String>> toUserMaps(Cursor cursor) {
        Cursor queried = null;
        // A null or zero-row cursor is replaced by a fresh queryAll. Example: an empty loader
        // result causes one extra query, and that cursor is closed at the end. The caller's cursor
        // is never closed here.
        if (null == cursor || cursor.getCount() <= 0) {
            cursor = queried = userRepository.queryAll();
        }
        List<Map<String, String>> users;
        users = new ArrayList<Map<String, String>>(cursor.getCount());
        while (cursor.moveToNext()) {
            Map<String, String> user = new HashMap<String, String>();
            String serialNumber = cursor.getString(cursor
                    .getColumnIndex("serialNumber"));
            String activeCode = cursor.getString(cursor
                    .getColumnIndex("activeCode"));
            String realName = cursor.getString(cursor
                    .getColumnIndex("realName"));
            String productName = cursor.getString(cursor
                    .getColumnIndex("productName"));
            String randomNumber = cursor.getString(cursor
                    .getColumnIndex("randomNumber"));
            String userSeed = cursor.getString(cursor
                    .getColumnIndex("userSeed"));
            String userTag = cursor.getString(cursor
                    .getColumnIndex("userTag"));
            user.put("serialNumber", serialNumber);
            user.put("activeCode", activeCode);
            user.put("realName", realName);
            user.put("productName", productName);
            user.put("randomNumber", randomNumber);
            user.put("userSeed", userSeed);
            user.put("userTag", userTag);
            // 判断isDefault栏位是否为1
            int isDefaultCode = cursor
                    .getInt(cursor.getColumnIndex("isDefault"));
            // Any isDefault value other than 1 is stored as "0", so the screen only ever sees "0"
            // or "1".
            if (isDefaultCode == 1) {
                user.put("isDefault", "1");
            } else {
                user.put("isDefault", "0");
            }
            users.add(user);
        }
        // 将游标移回第一行之前，以便再次遍历
        cursor.move(-(cursor.getPosition() + 1));
        // Closes only the cursor this method opened, because the loader manages the cursor it
        // passed in.
        if (null != queried) {
            queried.close();
        }

        return users;
    }

    @Override
    public void setDefaultUser(String realName, String productName, String userTag) {
        // Looks up the entry by real name, product name and tag, and passes it unchanged to save.
        UserInfo info = userRepository.findEntry(realName, productName, userTag);
        userRepository.save(info);
    }

    @Override
    public void deleteUser(String realName, String productName, String userTag) {
        UserInfo info = userRepository.findEntry(realName, productName, userTag);
        // Uses the same three-part lookup as setDefaultUser and then removes the entry found.
        userRepository.remove(info);
    }

    /**
     * 返回默认用户是否改变.
     */
    @Override
    public boolean isDefaultChanged() {
        // Compares the current user's key with the stored one. Example: stored user null and
        // current key "k1" gives true; no current user gives false.
        UserInfo info = userRepository.getCurrent();
        if (null != info) {
            String previousKey = null == currentUser ? null : currentUser.getKey();
            return !TextUtils.equals(info.getKey(), previousKey);
        } else {
            return false;
        }
    }

    @Override
    public void destroy() {
        // Clearing the static field makes the next getInstance build a new manager with a fresh
        // snapshot of the current user.
        instance = null;
        userRepository = null;
        currentUser = null;
    }
}
