/*
 * Holds one constant content URI, parsed once, for a sync signal.
 */
package cn.com.brivotia.mobileotp;

import android.net.Uri;

public class SyncSignal {
	
	public static final Uri SYNC_SIGNAL_URI =
	        Uri.parse("content://cn.com.brivotia.mobileotp/SYNC_SIGNAL");
	
}
