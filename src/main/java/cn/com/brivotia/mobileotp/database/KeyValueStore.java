/*
 * String-keyed store of values; get takes a fallback default value.
 */
package cn.com.brivotia.mobileotp.database;

public interface KeyValueStore {

	void put(String key, Object value);

	Object get(String key, Object defValue);

}
