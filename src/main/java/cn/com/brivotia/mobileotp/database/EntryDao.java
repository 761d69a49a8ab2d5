package cn.com.brivotia.mobileotp.database;

import android.database.Cursor;

import cn.com.brivotia.mobileotp.database.entity.UserInfo;

/**
 * Storage operations for UserInfo entries, looked up by realName, productName and userTag.
 */
public interface EntryDao {
	
	boolean add(UserInfo userInfo);

	Cursor queryAll();
	
	int count();

	UserInfo getCurrent();

	UserInfo findEntry(String realName, String productName, String userTag);
	
	void save(UserInfo userInfo);
	
	boolean remove(UserInfo userInfo);

}
