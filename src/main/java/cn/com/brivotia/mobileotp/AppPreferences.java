/*
 * Holds one static SharedPreferences handle that MyApplication fills in at startup.
 */
package cn.com.brivotia.mobileotp;

import android.content.SharedPreferences;

public class AppPreferences {

	public static SharedPreferences preferences;

}
