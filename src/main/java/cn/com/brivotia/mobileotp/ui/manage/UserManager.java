/*
 * Operations the manage screen needs on stored users: query them, turn rows into string maps, set
 * the default or delete by name, product and tag, and detect a default change.
 */
package cn.com.brivotia.mobileotp.ui.manage;

import android.database.Cursor;

import cn.com.brivotia.mobileotp.base.Destroyable;

import java.util.List;
import java.util.Map;

/**
 * 用来抽象对用户进行一些操作的接口.
 */
interface UserManager extends Destroyable {

    Cursor queryUsers();

    List<Map<String, String>> toUserMaps(Cursor cursor);

    void setDefaultUser(String realName, String productName, String userTag);

    void deleteUser(String realName, String productName, String userTag);

    boolean isDefaultChanged();
}
